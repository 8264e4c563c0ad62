/*
 * Holds a download job's stored fields and runtime flags; equality and hashing use only id, so
 * mutable fields such as progress and status never affect identity.
 */
package com.zenratix.dashen.entity

import dssy.az
import java.util.Date

data class FileDownloadTask(
    var id: Int,
    val url: String,
    val file_path: String,

    var m3u8_file_path: String?,
    var fragment_size: Int?,
    var fragment_info: String?,
    var downloaded_size: Long = 0,
    var file_size: Long = 0,
    var progress: Int,
    var download_speed: Long = 0,
    var status: Int,
    var error_reason: String?,
    var content_type: String,
    var http_headers: String?,
    val create_time: Date?,
    val modify_time: Date?,

    ) {

    var lastComputeSpeedTimeMilliseconds: Long = 0

    var canceled: Boolean = false

    fun getHeadersMap(): Map<String, String?> {
        return az.b(http_headers)
    }

    fun setErrorReason(error_reason: String?) {
        this.error_reason = error_reason
    }

    /**
     * Keeping hash codes to id means a task stays findable in hash collections as its progress
     * changes.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // A null other yields a null javaClass and returns false; subclasses never match.
        if (other?.javaClass != FileDownloadTask::class.java) {
            return false
        }
        return id == (other as FileDownloadTask).id
    }


}
