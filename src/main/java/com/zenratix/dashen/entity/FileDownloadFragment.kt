/*
 * Tracks one download fragment: fixed offset, length, URL and file path, plus mutable progress, a
 * Range-support flag and an error reason.
 */
package com.zenratix.dashen.entity

data class FileDownloadFragment(
    // 当前片段在文件中的偏移量
    val downloadOffset: Long,
    // 当前片段已下载的文件大小
    var downloadedSize: Long,
    // 当前片段文件的总大小
    val fragmentLength: Long,
    // 下载链接
    val downloadUrl: String,
    // 下载片段文件地址
    val downloadFilePath: String,
    // 当前分片链接是否支持Range
    var supportRangeRequest: Boolean = true,
    // 下载错误原因
    var errorReason: String? = null
)
