package expo.modules.alipay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * `PayTask.payV2` 的字符串结果记录。
 */
class AlipayPayResult(
    @Field
    var resultStatus: String = "",
    @Field
    var result: String = "",
    @Field
    var memo: String = "",
) : Record
