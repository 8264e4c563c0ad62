/*
 * Gson record of one share material: id, text, media type and media URL, all nullable and left
 * null when absent.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class ShareMaterial(
    @field:SerializedName("id") var id: Int? = null, // 素材ID
    @field:SerializedName("text") var text: String? = null, // 素材文案
    @field:SerializedName("mediaType") var mediaType: String? = null, // 素材类型
    @field:SerializedName("mediaUrl") var mediaUrl: String? = null, // 素材地址
)
