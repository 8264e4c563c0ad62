/*
 * Wraps the VIP goods under the JSON key "android"; the Kotlin default lists four VipGood entries,
 * and the forever tier passes -1 where the others pass 365, 90 and 30.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class ProductData(
    @field:SerializedName("android") val productList: List<VipGood> = listOf(
        VipGood(
            "android_365", "年度会员", 365, "108",
            "每月￥9", "人气首选"
        ),
        VipGood(
            "android_90", "季度会员", 90, "68",
            "每月￥22"
        ),
        VipGood(
            "android_30", "月度会员", 30, "28",
            "每月￥28"
        ),
        VipGood(
            "android_forever", "永久会员", -1, "258",
            "永久有效", "限时特惠"
        ),
    ),
)
