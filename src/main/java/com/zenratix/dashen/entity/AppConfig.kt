package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName
import com.blankj.utilcode.util.AppUtils
import java.util.ArrayList

/**
 * Every field has a default, so Gson can build this with keys absent, and each key comes from its
 * SerializedName. Both upgrade defaults sit one below the latest-version default: if AppUtils.getAppVersionCode().toLong()
 * gives 120, they start at 119.
 */
data class AppConfig(
    // 在线客服链接
    @SerializedName("customerServiceUrl")
    var kefuOnlineUrl: String = "https://tb.53kf.com/code/client/YOUR_CLIENT_ID/1?u_cust_id=YOUR_CUSTOMER_ID&u_cust_name=YOUR_CUSTOMER_NAME",
    // 分享title内容
    @SerializedName("shareTitle")
    var shareTitle: String = "视频照片处理神器!",
    // 分享链接
    @SerializedName("shareUrl")
    var shareUrl: String = "https://landing.example/pages/app",
    // 首页广告banners
    @SerializedName("homePageBanners")
    var homeAdBanners: ArrayList<HomeAdBanner> = arrayListOf(
        HomeAdBanner("https://static.example/img/banner_image_remove_object.png", "ImageRemoveObject", 3)
    ),
    // 商品相关数据
    @SerializedName("productData")
    var productData: ProductData = ProductData(),
    // android最新版本
    @SerializedName("androidLatestVersion")
    var androidLatestVersion: Long = AppUtils.getAppVersionCode().toLong(),
    // android普通升级版本
    @SerializedName("androidNormalUpgradeVersion")
    var androidNormalUpgradeVersion: Long = AppUtils.getAppVersionCode().toLong() - 1,
    // android强制升级版本
    @SerializedName("androidForcedUpgradeVersion")
    var androidForcedUpgradeVersion: Long = AppUtils.getAppVersionCode().toLong() - 1,
    // android升级内容
    @SerializedName("androidUpgradeContent")
    var androidUpgradeContent: String = """
        1、提升了数据加载速度
        2、优化了用户体验
    """.trimIndent(),
    // Android支付开关配置
    @SerializedName("androidPaymentSwitch")
    var androidPaymentSwitch: PaymentSwitch = PaymentSwitch()
)
