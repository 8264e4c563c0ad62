/*
 * Signs the user in either with a phone number plus SMS code or through the WeChat SDK, and
 * reports progress and errors through the LoginCallback methods at the bottom. Every click goes to
 * onClick. The code button validates the number and asks UserViewModel to send a code. Both login
 * buttons first require the agreement checkbox; when it is unset they show an agreement dialog
 * that carries a PhoneLoginAction or WechatLoginAction. Sign-in requests set loginWay and then run
 * in the view model's scope, and their outcomes reach the loginResult and loginError observers.
 * WeChat authorization replies arrive in handleMessage after the activity registers itself with
 * WxCallbackRegistry, and onDestroy cancels the countdown and runs the registry cleanup.
 */
package com.zenratix.dashen.ui.activity

import android.content.Intent
import dssy.toast
import dssy.showErrorToast
import dssy.showLoadingDialog
import dssy.dismissDialog
import dssy.hideKeyboard
import dssy.setVisible
import dssy.setFullScreen
import dssy.applyStatusBarPadding
import dssy.setBackClick
import dssy.AppInjector

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import com.zenratix.dashen.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mmkv.MMKV
import dssy.ActivityLoginBinding
import dssy.AgreeAction
import dssy.AgreementDialogListener
import dssy.LoadingCancelCallback
import dssy.ConfirmDialog
import dssy.CountdownCallback
import dssy.CountdownRunnable
import dssy.DialogConfirmBinding
import dssy.LoginCallback
import dssy.LoginSuccessHandler
import dssy.LoginErrorHandler
import dssy.LoginTouchListener
import dssy.ObserverAdapter
import dssy.PhoneLoginAction
import dssy.PrivacyPolicySpan
import dssy.TaskScheduler
import dssy.UserAgreementSpan
import dssy.UserViewModel
import dssy.WechatLoginAction
import dssy.WxCallbackCleanup
import dssy.WxCallbackRegistry
import kotlinx.coroutines.launch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class LoginActivity : AppCompatActivity(), View.OnClickListener,
    CountdownCallback, LoginCallback {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    /**
     * Both injected fields are set in onCreate before super.onCreate; clicks and messages read
     * them and must not arrive earlier.
     */
    lateinit var mUserViewModel: UserViewModel

    lateinit var mBinding: ActivityLoginBinding
    private lateinit var mWXApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppInjector.component
        mUserViewModel = component.userViewModelProvider.get()
        mWXApi = component.wxApiProvider.get()

        super.onCreate(savedInstanceState)

        val window = window
        window.setFullScreen()

        mBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        val container = mBinding.toolbar.root
        container.applyStatusBarPadding()
        val ivBack = mBinding.toolbar.ivBack
        ivBack.setBackClick()

        // The spans use fixed character offsets into the layout's agreement text. Offsets 8 to 12,
        // and 15 to the end, each get a clickable span and the yellow colour. If that string's
        // wording changes, the ranges shift with it, and setSpan throws when an end passes the
        // text length.
        val tvAgreement = mBinding.tvAgreement
        val content = tvAgreement.text
        val spanString = SpannableString(content)
        val agreement = UserAgreementSpan(this)
        spanString.setSpan(agreement, 8, 12, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val privacyPolicy = PrivacyPolicySpan(this)
        spanString.setSpan(privacyPolicy, 15, content.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spanString.setSpan(
            ForegroundColorSpan(getColor(R.color.text_yellow)), 8, 12,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spanString.setSpan(
            ForegroundColorSpan(getColor(R.color.text_yellow)), 15, content.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // LinkMovementMethod is what lets the clickable spans receive taps. The transparent
        // highlight hides the colour otherwise drawn behind a tapped span.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.highlightColor = Color.TRANSPARENT
        tvAgreement.text = spanString

        // This activity is the listener for all five controls and tells them apart by view
        // identity in onClick.
        mBinding.btnGetCode.setOnClickListener(this)
        mBinding.btnLogin.setOnClickListener(this)
        mBinding.ivAgree.setOnClickListener(this)
        mBinding.tvAgreement.setOnClickListener(this)
        mBinding.btnLoginWechat.setOnClickListener(this)

        val listener = LoginTouchListener(this, 3)
        mBinding.btnGetCode.setOnTouchListener(listener)

        // Both observers are bound to this activity's lifecycle.
        mUserViewModel.loginResult.observe(this, ObserverAdapter(LoginSuccessHandler(this)))
        mUserViewModel.loginError.observe(this, ObserverAdapter(LoginErrorHandler(this)))

        WxCallbackRegistry.instance().register(1, this)

        // Reads the last sign-in method from the MMKV store with ID MARK. Only the exact values
        // phone or wechat show a hint; a missing value hides both.
        val mmkv = MMKV.mmkvWithID("MARK")
        val lastLoginWay = mmkv.decodeString("LAST_LOGIN_WAY")
        mBinding.tvLoginLastLoginWayPhone.setVisible(TextUtils.equals(lastLoginWay, "phone"))
        mBinding.tvLoginLastLoginWayWechat.setVisible(TextUtils.equals(lastLoginWay, "wechat"))
    }

    var countdownSeconds = 60
    var lastTouchX = 0f
    var lastTouchY = 0f
    /**
     * Holds the running schedule so onDestroy can cancel it.
     */
    var countdownTask: ScheduledFuture<*>? = null

    override fun startCountdown() {
        // Makes the code button unclickable while the countdown runs. The future is kept in
        // countdownTask; this method does not re-enable the button.
        mBinding.btnGetCode.isClickable = false

        // Ticks once per second
        val runnable = CountdownRunnable(this, 16)
        countdownTask =
            TaskScheduler.instance().scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS)
    }

    /**
     * cancel(true) interrupts a tick that is mid-run. The registry cleanup then walks every
     * registered callback with WxCallbackCleanup.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownTask?.cancel(true)
        WxCallbackRegistry.instance().callbacks.values.forEach(WxCallbackCleanup(this, 1))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            val window = window
            window.setFullScreen()
        }
    }

    override fun onClick(v: View) {
        // Any focused input first loses its keyboard. After that only the length is checked, and
        // it must be exactly 11 characters. For example, a 10-digit entry shows the illegal-phone
        // toast and sends no code.
        if (v == mBinding.btnGetCode) {
            val edtLoginPhone = mBinding.edtLoginPhone
            if (edtLoginPhone.hasFocus()) {
                edtLoginPhone.hideKeyboard()
            }
            val edtLoginSmsCode = mBinding.edtLoginSmsCode
            if (edtLoginSmsCode.hasFocus()) {
                edtLoginSmsCode.hideKeyboard()
            }

            val phone = edtLoginPhone.text.toString()
            if (phone.length != 11) {
                showToast(getString(R.string.error_msg_illegal_phone))
                return
            }

            val userViewModel = mUserViewModel
            userViewModel.sendCode(phone, this)
            return
        }

        if (v == mBinding.btnLogin) {
            val phone = mBinding.edtLoginPhone.text.toString()
            val smsCode = mBinding.edtLoginSmsCode.text.toString()
            // The login checks run in this order: empty phone, wrong length, empty SMS code, then
            // the agreement box. An empty number therefore gets the missing-phone message rather
            // than the length one.
            if (phone.isNullOrEmpty()) {
                showToast(getString(R.string.error_msg_phone_is_missing))
                return
            }
            if (phone.length != 11) {
                showToast(getString(R.string.error_msg_illegal_phone))
                return
            }
            if (TextUtils.isEmpty(smsCode)) {
                showToast(getString(R.string.error_msg_smscode_is_missing))
                return
            }

            // Instead of running now, the pending phone login is handed to the agreement dialog as
            // a PhoneLoginAction.
            if (!mBinding.ivAgree.isSelected) {
                showAgreementDialog(PhoneLoginAction(this))
                return
            }

            loginWithPhone()
            return
        }

        // The checkbox icon and the agreement text toggle together, which keeps their selected
        // states equal; the login paths test ivAgree's state.
        val agree = (v == mBinding.ivAgree || v == mBinding.tvAgreement)

        if (agree) {
            mBinding.ivAgree.isSelected = !mBinding.ivAgree.isSelected
            mBinding.tvAgreement.isSelected = !mBinding.tvAgreement.isSelected
            return
        }

        // WeChat login needs the same agreement; without it, the dialog is handed a
        // WechatLoginAction.
        if (v == mBinding.btnLoginWechat) {
            if (!mBinding.ivAgree.isSelected) {
                showAgreementDialog(WechatLoginAction(this))
                return
            }

            loginWithWechat()
            return
        }
    }

    /**
     * Only what == 1 is handled, and obj is cast to SendAuth.Resp. On ERR_OK, loginWay is set, the
     * loading dialog is shown and the authorization code goes to wechatSignIn. Any other errCode
     * shows errStr as a toast.
     */
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            val resp = msg.obj as SendAuth.Resp
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                val code = resp.code

                val userViewModel = mUserViewModel
                userViewModel.loginWay = "wechat"
                showLoading(getString(R.string.text_requesting), null)

                userViewModel.viewModelScope.launch {
                    userViewModel.wechatSignIn(code)
                }
                return
            }
            showToast(resp.errStr)
        }
    }

    /**
     * Reads the input fields again rather than taking values from onClick. This lets it also run
     * later from the agreement dialog, using whatever is typed at that time.
     */
    fun loginWithPhone() {
        val phone = mBinding.edtLoginPhone.text.toString()
        val smsCode = mBinding.edtLoginSmsCode.text.toString()

        val userViewModel = mUserViewModel

        userViewModel.loginWay = "phone"
        showLoading(getString(R.string.text_requesting), null)

        // Runs in viewModelScope, so the request is tied to the view model rather than to this
        // activity. Results come back through the observers registered in onCreate.
        userViewModel.viewModelScope.launch {
            userViewModel.phoneSignIn(phone, smsCode)
        }
    }

    fun loginWithWechat() {
        // The reply to sendReq does not come back from this call; it arrives later through
        // handleMessage.
        if (!mWXApi.isWXAppInstalled) {
            showToast(getString(R.string.text_wechat_is_not_installed))
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_demo_test"
        mWXApi.sendReq(req)
    }

    /**
     * Builds agreement text the same way onCreate does, but on a string resource with fixed ranges
     * 21 to 27 and 28 to 34, and the spans use the dialog's context. The cast assumes
     * ConfirmDialog's binding is a DialogConfirmBinding. The movement method is set on its content
     * view so the links respond to taps, and the pending action goes to AgreementDialogListener.
     */
    private fun showAgreementDialog(action: AgreeAction) {
        val dialog = ConfirmDialog(this)
        dialog.setTitleText(getString(R.string.login_agreement_dialog_title))
        val content = getString(R.string.login_agreement_dialog_content)
        val spanString = SpannableString(content)
        val agreement = UserAgreementSpan(dialog.context)
        spanString.setSpan(agreement, 21, 27, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        val privacyPolicy = PrivacyPolicySpan(dialog.context)
        spanString.setSpan(privacyPolicy, 28, 34, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spanString.setSpan(
            ForegroundColorSpan(dialog.context.getColor(R.color.text_yellow)), 21, 27,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spanString.setSpan(
            ForegroundColorSpan(dialog.context.getColor(R.color.text_yellow)), 28, 34,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        val binding = dialog.binding as DialogConfirmBinding
        binding.tvDcContent.movementMethod = LinkMovementMethod.getInstance()
        binding.tvDcContent.highlightColor = Color.TRANSPARENT
        dialog.setMessageText(spanString)
        dialog.setNegativeText(getString(R.string.login_agreement_dialog_cancel))
        dialog.setPositiveText(getString(R.string.login_agreement_dialog_confirm))
        dialog.listener = AgreementDialogListener(this, action)
        dialog.show()
    }

    /**
     * The LoginCallback methods delegate to this activity's dialog and toast helpers, so the view
     * model can drive the UI through the interface passed to sendCode.
     */
    override fun getContext(): Context = this

    override fun showLoading(message: String?, listener: LoadingCancelCallback?) {
        showLoadingDialog(message, listener)
    }

    override fun hideLoading() {
        dismissDialog()
    }

    override fun showToast(message: String?) {
        toast(message)
    }

    override fun onError(t: Throwable) {
        showErrorToast(t)
    }
}
