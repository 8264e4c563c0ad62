/*
 * Holds a child media item's link, type and optional mutable extension field.
 */
package com.zenratix.dashen.entity

data class ChildMediaConfig(
    // 子文件链接
    val url: String,
    // 媒体类型
    val mediaType: String,
    // 自定义扩展字段
    var mediaExt: String?
)
