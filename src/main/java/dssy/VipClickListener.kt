/*
 * Handles each click on the VIP screen, with one listener per control picked by a fixed selector.
 * Selectors 0 and 1 only set payMethod, which pay reads later to choose the channel, and every
 * click ends by refreshing the pay-method UI. Paying creates the order through mVipViewModel, then
 * hands its paymentParams to Alipay's PayTask or, as a PayReq, to the WeChat API.
 */
package dssy

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.VipActivity
import com.zenratix.dashen.ui.activity.WebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clicks of VipActivity: 0 Alipay, 1 WeChat Pay, 2 the VIP agreement, 3 the privacy policy,
 * 4 customer service, 5 pay for the selected product.
 */
class VipClickListener(private val activity: VipActivity, private val selector: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            when (selector) {
                0 -> payMethod = "alipay"
                1 -> payMethod = "wxpay"
                2 -> WebActivity.companion.start(this, getString(R.string.url_vip_agreement))
                3 -> WebActivity.companion.start(this, getString(R.string.url_privacy_policy))
                4 -> WebActivity.companion.start(this, appConfigViewModel.appConfig.value!!.kefuOnlineUrl)
                5 -> pay()
            }
            updatePayMethodUi()
        }
    }

    /**
     * Creates an order for the selected product and pays it: Alipay answers here, WeChat through
     * WXPayEntryActivity and EventBus (key 2). Only the server's order query makes it count as paid.
     */
    private fun VipActivity.pay() {
        // Login comes before any order, so a signed-out user is sent to LoginActivity and nothing
        // else happens.
        if (!userViewModel.isLoggedIn()) {
            LoginActivity.start(this)
            return
        }
        val product = productList.firstOrNull { it.selected } ?: return
        if (payMethod == "none") return
        showLoading()
        lifecycleScope.launch {
            try {
                // A failed request, or a product with a null productId, ends in the catch below,
                // which closes the loading dialog.
                val order = mVipViewModel.createOrder(product.productId!!, payMethod)
                if (payMethod == "alipay") {
                    val result = withContext(Dispatchers.IO) {
                        PayTask(this@pay).payV2(order.paymentParams as String, true)
                    }
                    // Only "9000" goes on to the server check, starting at attempt 0 so the order
                    // is queried at most three times, a second apart; any other status closes the
                    // loading dialog with a toast.
                    when (result["resultStatus"]) {
                        "9000" -> mVipViewModel.queryOrder(0, order.orderId!!)
                        "6001" -> { dismissDialog(); toast("\u5df2\u53d6\u6d88\u652f\u4ed8") }
                        else -> { dismissDialog(); toast("\u652f\u4ed8\u5931\u8d25") }
                    }
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val params = order.paymentParams as Map<String, Any?>
                    val req = PayReq().apply {
                        // A missing key yields the text "null" here, not a null value, because
                        // toString is called on the nullable lookup.
                        appId = params["appid"].toString()
                        partnerId = params["partnerid"].toString()
                        prepayId = params["prepayid"].toString()
                        packageValue = params["package"].toString()
                        nonceStr = params["noncestr"].toString()
                        timeStamp = params["timestamp"].toString()
                        sign = params["sign"].toString()
                    }
                    pendingPayCount++
                    wxApi.sendReq(req)
                }
            } catch (e: Exception) {
                dismissDialog()
                onError(e)
            }
        }
    }
}
