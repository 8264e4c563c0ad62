package com.zenratix.dashen.entity

import dssy.E40

/**
 * Every field is nullable with a null default, so callers must handle absent values.
 */
data class ShareMaterial(
    @field:E40("id") var id: Int? = null, // 素材ID
    @field:E40("text") var text: String? = null, // 素材文案
    @field:E40("mediaType") var mediaType: String? = null, // 素材类型
    @field:E40("mediaUrl") var mediaUrl: String? = null, // 素材地址
)
