/*
 * Expo record whose annotated fields are filled from a JavaScript argument object.
 */
package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * 注册微信应用时传入的参数。
 */
class WechatRegisterArgs : Record {
    @Field
    var appId: String = ""

    /**
     * Optional, so it stays null when the caller leaves it out.
     */
    @Field
    var universalLink: String? = null
}
