/*
 * Bridges JS calls to the WeChat open SDK through one IWXAPI instance held in wxApi. registerApp
 * must succeed first: it creates and registers the instance, records its appId and passes it to
 * WechatCallbackBus. Until then isInstalled, login and payByOrder reject with ERR_NOT_REGISTERED.
 * login and payByOrder check that WeChat is installed, build a request, and hand their promise to
 * the bus before calling sendReq.
 */
package expo.modules.wechat

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposing WeChat capabilities to the JS layer:
 *   - registerApp(args)          -> initialize the SDK with the given AppID
 *   - isInstalled()              -> check whether the WeChat client is present
 *   - login(state?)              -> start the OAuth flow
 *   - payByOrder(args)           -> start the pay flow
 *
 * Both `login` and `payByOrder` hand their promise to `WechatCallbackBus`,
 * which settles it once WeChat reports the outcome.
 */
class WechatModule : Module() {
  /**
   * Stays null until registerApp succeeds; each function copies it into a local val before the
   * null check, so the checked value is the one used.
   */
  private var wxApi: IWXAPI? = null
  /**
   * Assigned only right after wxApi, it becomes the appId of every PayReq and drives the
   * repeat-registration shortcut.
   */
  private var registeredAppId: String? = null

  override fun definition() = ModuleDefinition {
    Name("Wechat")

    OnActivityEntersForeground {
      WechatCallbackBus.scheduleOrphanCheck()
    }

    OnDestroy {
      // wxApi is not released here; the callback bus keeps using it.
      Log.d("WechatModule", "OnDestroy (wxApi kept alive for callback bus)")
    }

    AsyncFunction("registerApp") { wechatAppId: WechatRegisterArgs, promise: Promise ->
      val context = appContext.reactContext
      // reactContext can be null, so registration fails with ERR_NO_CONTEXT instead of creating an
      // API without a context.
      if (context == null) {
        promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
        return@AsyncFunction
      }
      registerApp(wechatAppId, context, promise)
    }

    AsyncFunction("isInstalled") { promise: Promise ->
      val api = wxApi
      if (api == null) {
        promise.reject(CodedException("ERR_NOT_REGISTERED", "Call registerApp first", null))
        return@AsyncFunction
      }
      promise.resolve(api.isWXAppInstalled)
    }

    // `state` falls back to `"dashen_oauth"` when the caller omits it.
    AsyncFunction("login") { state: String?, promise: Promise ->
      val api = wxApi
      if (api == null) {
        promise.reject(CodedException("ERR_NOT_REGISTERED", "Call registerApp first", null))
        return@AsyncFunction
      }
      // Checked before any promise is handed to the bus, so a missing client rejects with
      // ERR_NOT_INSTALLED and leaves the bus untouched.
      if (!api.isWXAppInstalled) {
        promise.reject(CodedException("ERR_NOT_INSTALLED", "微信未安装", null))
        return@AsyncFunction
      }

      val req = SendAuth.Req().apply {
        scope = "snsapi_userinfo"
        this.state = state ?: "dashen_oauth"
      }
      WechatCallbackBus.setLoginPromise(promise)
      val result = api.sendReq(req)
      // When sendReq returns false, the promise just handed to the bus is withdrawn with null and
      // rejected here instead.
      if (!result) {
        WechatCallbackBus.setLoginPromise(null)
        promise.reject(CodedException("ERR_SEND_REQUEST_FAILED", "微信无法处理登录请求", null))
      }
    }

    AsyncFunction("payByOrder") { args: WechatPayArgs, promise: Promise ->
      val api = wxApi
      if (api == null) {
        promise.reject(CodedException("ERR_NOT_REGISTERED", "Call registerApp first", null))
        return@AsyncFunction
      }
      if (!api.isWXAppInstalled) {
        promise.reject(CodedException("ERR_NOT_INSTALLED", "微信未安装", null))
        return@AsyncFunction
      }

      val req = PayReq().apply {
        // The appId comes from the registered value, not from args, which carry only the order
        // fields.
        this.appId = registeredAppId
        partnerId = args.partnerId
        prepayId = args.prepayId
        nonceStr = args.nonceStr
        timeStamp = args.timeStamp
        packageValue = args.packageValue
        sign = args.sign
      }
      WechatCallbackBus.setPayPromise(promise)
      val result = api.sendReq(req)
      if (!result) {
        WechatCallbackBus.setPayPromise(null)
        promise.reject(CodedException("ERR_SEND_REQUEST_FAILED", "微信无法处理支付请求", null))
      }
    }
  }

  private fun registerApp(wechatAppId: WechatRegisterArgs, context: Context, promise: Promise) {
    // Blank means empty or whitespace only, e.g. "  ", and is rejected before any SDK call.
    if (wechatAppId.appId.isBlank()) {
      promise.reject(CodedException("ERR_BAD_APP_ID", "appId must not be empty", null))
      return
    }
    // Repeated registerApp calls with the same appId resolve right away.
    if (registeredAppId == wechatAppId.appId && wxApi != null) {
      promise.resolve(null)
      return
    }

    // A different appId reaches here and builds a new API; both fields are assigned only after
    // registerApp returns without throwing, so on failure the previous pair stays.
    try {
      val api = WXAPIFactory.createWXAPI(context.applicationContext, wechatAppId.appId, false)
      api.registerApp(wechatAppId.appId)
      wxApi = api
      registeredAppId = wechatAppId.appId
      WechatCallbackBus.setApi(api)
      promise.resolve(null)
    } catch (error: Throwable) {
      // The message falls back to the exception's simple class name when it has none.
      promise.reject(CodedException("ERR_REGISTER_FAILED", error.message ?: error.javaClass.simpleName, error))
    }
  }
}
