/*
 * Holds the six order fields that payByOrder copies one-to-one into a WeChat PayReq; omitted
 * fields stay empty strings.
 */
package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Payload received by `payByOrder(...)`. All fields default to `""`.
 */
class WechatPayArgs : Record {
  @Field
  var partnerId: String = ""

  @Field
  var prepayId: String = ""

  @Field
  var nonceStr: String = ""

  @Field
  var timeStamp: String = ""

  @Field
  var packageValue: String = ""

  @Field
  var sign: String = ""
}
