package com.zenratix.dashen.entity

import dssy.E40

/**
 * Both payment methods default to enabled unless a value of false is given.
 */
data class PaymentSwitch(
    @field:E40("wxpay") var wxpay: Boolean = true, // 微信支付
    @field:E40("alipay") var alipay: Boolean = true, // 支付宝支付
)
