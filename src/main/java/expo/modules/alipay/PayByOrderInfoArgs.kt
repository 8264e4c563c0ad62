package expo.modules.alipay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * `payByOrderInfo` 的参数。`orderInfo` 原样传给支付宝 SDK，本端不做任何拼装 / 加签；
 * `sandbox` 本端未使用。
 */
class PayByOrderInfoArgs : Record {
    @Field
    var sandbox: Boolean = false

    /**
     * Defaults to empty, which payByOrderInfo rejects as blank.
     */
    @Field
    var orderInfo: String = ""
}
