/*
 * Record returned to JS on successful login, holding the auth code and the echoed state.
 */
package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class WechatLoginResult(
  @Field var code: String = "",
  @Field var state: String = "",
) : Record
