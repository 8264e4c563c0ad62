/*
 * Holds one media download record: source urls, target paths, byte counts, progress, status and
 * error text, plus serialized headers and child media configs that are turned into objects on
 * demand through az. Mutable fields such as downloaded_size, progress, status and error_reason are
 * updated in place on the same instance. Identity is the id alone, so a task stays equal to itself
 * and keeps its hash slot as its progress changes.
 */
package com.zenratix.dashen.entity

import dssy.az
import java.util.Date

/**
 * @param child_media_config_list 子媒体配置列表的序列化文本，由 getChildMediaConfigList 解析
 * @param is_separate 是否是独立下载
 */
data class MediaDownloadTask(
    var id: Int,
    val urls: String,
    val display_name: String,
    var file_path: String,
    var local_media_file_path: String,
    var downloaded_size: Long = 0,
    var media_file_size: Long = 0,
    val preview_image_url: String?,
    var duration: Long,
    var file_download_task_ids: String?,
    var download_speed: Long = 0,
    val is_separate: Boolean,
    var progress: Int = 0,
    var http_headers: String?,
    var media_type: String,
    var media_ext: String?,
    var child_media_config_list: String,
    var status: Int,
    var error_reason: String?,
    var create_time: Date,
    var modify_time: Date
) {
    /**
     * Explicit setter over the public var error_reason; passing null sets it back to null.
     */
    fun setErrorReason(errorReason: String?) {
        error_reason = errorReason
    }

    /**
     * Hands the stored text and the ChildMediaConfig class to az.a on every call;
     * child_media_config_list is never reassigned here, so edits to the returned list are not
     * written back to it.
     */
    fun getChildMediaConfigList(): MutableList<ChildMediaConfig>? {
        return az.a(ChildMediaConfig::class.java, child_media_config_list)
    }

    /**
     * Replaces the data-class equality: only id is compared, so two records with id 5 but
     * different progress or status are equal, and hashCode below must stay id-based to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val task = other as? MediaDownloadTask ?: return false
        return id == task.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("MediaDownloadTask(id=").append(id)
        sb.append(", urls=").append(urls)
        sb.append(", display_name=").append(display_name)
        sb.append(", file_path=").append(file_path)
        sb.append(", local_media_file_path=").append(local_media_file_path)
        sb.append(", downloaded_size=").append(downloaded_size)
        sb.append(", media_file_size=").append(media_file_size)
        sb.append(", preview_image_url=").append(preview_image_url)
        sb.append(", duration=").append(duration)
        sb.append(", file_download_task_ids=").append(file_download_task_ids)
        sb.append(", download_speed=").append(download_speed)
        sb.append(", is_separate=").append(is_separate)
        sb.append(", progress=").append(progress)
        sb.append(", http_headers=").append(http_headers)
        sb.append(", media_type=").append(media_type)
        sb.append(", media_ext=").append(media_ext)
        sb.append(", child_media_config_list=").append(child_media_config_list)
        sb.append(", status=").append(status)
        sb.append(", error_reason=").append(error_reason)
        sb.append(", create_time=").append(create_time)
        sb.append(", modify_time=").append(modify_time)
        sb.append(")")
        return sb.toString()
    }

    fun getHeadersMap(): MutableMap<String, String> {
        return az.b(http_headers)
    }
}
