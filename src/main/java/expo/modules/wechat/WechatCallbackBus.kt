/*
 * Holds at most one pending login promise and one pending pay promise, and settles them from
 * WeChat SDK responses. The module calls setApi and registers promises. The host activity passes
 * intents to handleIntent, and the SDK then calls onResp. onResp settles the matching promise and
 * also forwards the response to WxCallbackRegistry under key 1 or EventBus under key 2. The
 * handlers clear the promise field before settling it. scheduleOrphanCheck rejects any promise
 * still pending after the grace period.
 */
package expo.modules.wechat

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import dssy.EventBus
import dssy.WxCallbackRegistry
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Activity 与模块通过此单例交换微信回调：
 * [handleIntent] 把 Intent 交给 SDK，SDK 派发到 onResp，
 * 再由登录或支付的 Promise 接收结果（原生页面经 WxCallbackRegistry / EventBus 接收）。
 */
object WechatCallbackBus {

    /**
     * handleIntent does nothing until setApi has been called.
     */
    private var api: IWXAPI? = null
    private var loginPromise: Promise? = null
    private var payPromise: Promise? = null

    /**
     * Delayed orphan checks run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 孤儿监听超时：onResp 一直不回调时，Promise 在此宽限期后被 reject。
    private const val ORPHAN_GRACE_MS = 3000L

    private val eventHandler: IWXAPIEventHandler = object : IWXAPIEventHandler {
        // Incoming requests from WeChat are ignored.
        override fun onReq(req: BaseReq?) {}
        override fun onResp(resp: BaseResp?) {
            // The native screens wait on their own keys: LoginActivity on 1, VipActivity on 2.
            when (resp) {
                is SendAuth.Resp -> {
                    handleLoginResp(resp)
                    // The response is forwarded whether or not a login promise was pending.
                    WxCallbackRegistry.instance().post(1, resp)
                }
                is PayResp -> {
                    handlePayResp(resp)
                    EventBus.instance().post(2, resp)
                }
                else -> {}
            }
        }
    }

    internal fun setApi(api: IWXAPI) {
        this.api = api
    }

    // 仅在换上新的 Promise 时 reject 旧的
    internal fun setLoginPromise(promise: Promise?) {
        // Passing null only clears the field. A non-null replacement first rejects the old promise
        // with ERR_SUPERSEDED.
        loginPromise?.takeIf { promise != null }?.reject(
            CodedException(
                "ERR_SUPERSEDED",
                "前一次登录请求被新请求覆盖",
                null,
            ),
        )
        loginPromise = promise
    }

    internal fun setPayPromise(promise: Promise?) {
        // Same rule as for login: only a non-null replacement rejects the old pay promise.
        payPromise?.takeIf { promise != null }?.reject(
            CodedException(
                "ERR_SUPERSEDED",
                "前一次支付请求被新请求覆盖",
                null,
            ),
        )
        payPromise = promise
    }

    /**
     * 调度一次宽限期检查 —— 若届时 Promise 仍然非空，说明微信没有回调，
     * 需要主动 reject，否则前端一直挂在 await 上。
     */
    internal fun scheduleOrphanCheck() {
        // No timer is posted when nothing is pending.
        if (loginPromise == null && payPromise == null) return
        // The fields are read when the timer fires, 3000 ms later. If a handler has already nulled
        // them, nothing is rejected.
        mainHandler.postDelayed({
            loginPromise?.let {
                loginPromise = null
                it.reject(
                    CodedException(
                        "ERR_NO_RESULT",
                        "微信登录未完成，请重试",
                        null,
                    ),
                )
            }
            payPromise?.let {
                payPromise = null
                it.reject(
                    CodedException(
                        "ERR_NO_RESULT",
                        "微信支付未完成，如已支付请稍后查看会员状态",
                        null,
                    ),
                )
            }
        }, ORPHAN_GRACE_MS)
    }

    fun handleIntent(intent: Intent) {
        api?.handleIntent(intent, eventHandler)
    }

    private fun handleLoginResp(resp: SendAuth.Resp) {
        // With no pending promise the response is dropped here, but onResp has still forwarded it.
        val p = loginPromise ?: return
        loginPromise = null

        // Cancel and deny get their own codes. Any other non-OK errCode is rejected as
        // ERR_AUTH_FAILED, with errCode and errStr in the message.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = resp.code
                // A success response with a null or blank code is still rejected.
                if (code.isNullOrBlank()) {
                    p.reject(CodedException("ERR_EMPTY_CODE", "微信返回的 code 为空", null))
                } else {
                    // A null state becomes an empty string.
                    p.resolve(WechatLoginResult(code = code, state = resp.state.orEmpty()))
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                p.reject(CodedException("ERR_USER_CANCEL", "用户取消授权", null))
            BaseResp.ErrCode.ERR_AUTH_DENIED ->
                p.reject(CodedException("ERR_AUTH_DENIED", "用户拒绝授权", null))
            else ->
                p.reject(CodedException("ERR_AUTH_FAILED", "微信授权失败 errCode=${resp.errCode} ${resp.errStr.orEmpty()}", null))
        }
    }

    private fun handlePayResp(resp: PayResp) {
        val p = payPromise ?: return
        payPromise = null
        // Payment always resolves, even on failure or cancel, and the caller reads errCode to tell
        // them apart.
        p.resolve(
            WechatPayResult(
                errCode = resp.errCode,
                errStr = resp.errStr,
            ),
        )
    }
}
