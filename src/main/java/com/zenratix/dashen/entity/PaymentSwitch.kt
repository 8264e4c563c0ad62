/*
 * Gson-mapped on/off flags for WeChat Pay and Alipay, each defaulting to true.
 */
package com.zenratix.dashen.entity

import com.google.gson.annotations.SerializedName

data class PaymentSwitch(
    @field:SerializedName("wxpay") var wxpay: Boolean = true, // 微信支付
    @field:SerializedName("alipay") var alipay: Boolean = true, // 支付宝支付
)
