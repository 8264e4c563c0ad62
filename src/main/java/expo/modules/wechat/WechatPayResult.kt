package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Outcome of a WeChat payment: the SDK's `errCode` and its optional `errStr`.
 */
class WechatPayResult : Record {
  @Field
  var errCode: Int = 0

  @Field
  var errStr: String? = null

  /**
   * Without arguments, errCode stays 0 and errStr stays null.
   */
  constructor() {}

  constructor(errCode: Int, errStr: String?) {
    this.errCode = errCode
    this.errStr = errStr
  }
}
