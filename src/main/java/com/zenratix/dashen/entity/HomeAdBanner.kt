/*
 * Holds a banner's image, target and open method as Gson-mapped fields, with companion constants
 * naming known target strings and openMethod codes.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class HomeAdBanner(
    @SerializedName("img")
    var img: String? = null,
    @SerializedName("target")
    var target: String? = null,
    @SerializedName("openMethod")
    var openMethod: Int? = null,
) {
    companion object {
        const val PHOTO_WATERMARK_TARGET = "ImageRemoveObject"
        const val PARSE_TARGET = "Parse"
        const val URL_OPEN_METHOD = 2
        const val EXTERNAL_URL_OPEN_METHOD = 1
        const val ACTIVITY_OPEN_METHOD = 3
    }
}
