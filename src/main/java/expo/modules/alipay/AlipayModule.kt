/*
 * Exposes Alipay's payV2 to JS as payByOrderInfo. The call needs a host activity and a non-blank
 * orderInfo, and rejects with a coded error if either is missing. It then runs the SDK call on an
 * IO coroutine scope that belongs to the module. The SDK's result map is copied into an
 * AlipayPayResult record, with absent keys becoming empty strings, and a thrown error becomes
 * ERR_ALIPAY_FAILED. Destroying the module cancels that scope.
 */
package expo.modules.alipay

import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 封装支付宝 SDK 的 `PayTask.payV2(orderInfo, showLoading)`。
 *
 * 该 API 需要当前 `Activity`，通过 `appContext.currentActivity` 注入。调用时
 * 用 [CoroutineScope] 跑在 IO 线程，本端只负责把 orderInfo 原样传给支付宝 SDK。
 *
 * 只要 SDK 正常返回，就 resolve 一个固定 record，不按支付宝的 resultStatus reject；
 * 只有 SDK 抛出异常时才 reject。
 */
class AlipayModule : Module() {

    /** 在 IO 线程执行支付，模块销毁时取消 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun definition(): ModuleDefinitionData =
        ModuleDefinition {
            Name("Alipay")

            OnDestroy { scope.cancel("AlipayModule destroyed") }

            AsyncFunction("payByOrderInfo") { args: PayByOrderInfoArgs, promise: Promise ->
                val activity = appContext.currentActivity
                // PayTask is built from this activity, so without one the call fails before any
                // coroutine starts.
                if (activity == null) {
                    promise.reject(
                        CodedException(
                            code = "ERR_NO_ACTIVITY",
                            message = "No current activity available to host PayTask",
                            cause = null,
                        )
                    )
                    return@AsyncFunction
                }
                // isBlank also rejects order strings made only of whitespace, such as "  ".
                if (args.orderInfo.isBlank()) {
                    promise.reject(
                        CodedException(
                            code = "ERR_BAD_ORDER_INFO",
                            message = "orderInfo must not be empty",
                            cause = null,
                        )
                    )
                    return@AsyncFunction
                }
                // payV2 hands back its result map directly, so it runs on the IO scope; this
                // lambda returns before the promise settles.
                scope.launch {
                    try {
                        val payTask = PayTask(activity)
                        // true is the showLoading flag; the map's three values are passed through
                        // unchanged.
                        val raw = payTask.payV2(args.orderInfo, true)
                        promise.resolve(
                            AlipayPayResult(
                                resultStatus = raw["resultStatus"].orEmpty(),
                                result = raw["result"].orEmpty(),
                                memo = raw["memo"].orEmpty(),
                            )
                        )
                    } catch (e: Throwable) {
                        // Catching Throwable lets any error settle the promise, even one from
                        // building PayTask; the message falls back to the class name when it is
                        // null.
                        promise.reject(
                            CodedException(
                                code = "ERR_ALIPAY_FAILED",
                                message = e.message ?: e.javaClass.simpleName,
                                cause = e,
                            )
                        )
                    }
                }
            }
        }
}
