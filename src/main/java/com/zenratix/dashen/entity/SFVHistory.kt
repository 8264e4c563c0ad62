/*
 * Gson record of one history entry; createTime turns createdAt into epoch milliseconds.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class SFVHistory(
    @field:SerializedName("status") var result: String? = null, // 状态
    @field:SerializedName("createdAt") var createdAt: String, // 创建时间
    @field:SerializedName("shareUrl") var shareUrl: String = "", // 分享地址
) {
    // 将 UTC 时间字符串解析为毫秒时间戳，解析异常会向外抛出
    val createTime: Long
        get() {
            // Built fresh on every read; the pattern quotes Z as a literal, so setting UTC is what
            // keeps the result from shifting by the device's offset.
            val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return sdf.parse(createdAt)?.time ?: 0L
        }
}
