/*
 * Drives the login, binding, membership and sharing screens under Robolectric against an
 * in-process BackendServer. Each test puts the server's URL in a system property before the app
 * reaches it and clears it afterwards. Tests act through the screens' view bindings and wait on
 * async work with idleUntil. They then check toasts, dialogs, the user view model and MMKV. WeChat
 * sign-in and payment run by installing a package that carries the signature the WeChat SDK
 * expects, then sending replies through the SDK's message channel into the app's entry activities.
 * The server's membership records let a test issue codes, mark orders paid and review uploads.
 */
package com.zenratix.dashen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import backend.BackendServer
import backend.membership
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.entity.SFVHistory
import com.zenratix.dashen.entity.Ticket
import com.zenratix.dashen.ui.activity.BindPhoneActivity
import com.zenratix.dashen.ui.activity.GiftForVipActivity
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.MyTicketsActivity
import com.zenratix.dashen.ui.activity.RedeemVipActivity
import com.zenratix.dashen.ui.activity.SFVHistoryActivity
import com.zenratix.dashen.ui.activity.ShareForVipActivity
import com.zenratix.dashen.ui.activity.ShareMaterialActivity
import com.zenratix.dashen.ui.activity.VipActivity
import com.zenratix.dashen.wxapi.WXEntryActivity
import com.zenratix.dashen.wxapi.WXPayEntryActivity
import dssy.AppComponent
import dssy.AppInjector
import dssy.ConfirmDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Jobs C2 (Login, BindPhone) and C3 (Vip, RedeemVip, MyTickets, ShareForVip, ShareMaterial, SFVHistory, GiftForVip) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
  /**
   * The Robolectric application, used for strings, the clipboard, permissions and started-activity
   * shadows.
   */
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance per test, so each test gets its own server; stop closes it.
   */
  private val server = BackendServer()
  /**
   * Looked up through the provider on each access instead of being held, so every use goes through
   * the injector's current provider.
   */
  private val users get() = AppInjector.component.userViewModelProvider.get()

  @Before
  fun pointTheAppAtTheStandIn() {
    // Must run before any screen is built, so that the app's backend calls reach this test's
    // server.
    System.setProperty(AppComponent.BACKEND_URL, server.url)
  }

  @After
  fun stop() {
    server.close()
    // Cleared so that a later test never picks up the URL of a server that has already been
    // closed.
    System.clearProperty(AppComponent.BACKEND_URL)
  }

  private fun toast() = ShadowToast.getTextOfLatestToast()

  /** Signs in by WeChat code through the app's user view model; gives the uid. */
  private fun signIn(code: String = "wx-user"): String {
    // runBlocking waits for the suspend sign-in. userInfoLiveData must hold a value afterwards, or
    // the !! throws and fails the test.
    runBlocking { users.wechatSignIn(code) }
    return users.userInfoLiveData.value!!.uid
  }

  /** WeChat installed, signed as the SDK expects it (the native component checks WeChat's signature). */
  private fun installWechat() {
    // Reads the SDK's private signature constant by reflection, so the installed package carries
    // exactly the signature the SDK compares against.
    val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    // Once the package is registered with the shadow package manager, the SDK sees WeChat as
    // installed.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature(signature))
    })
  }

  /** WeChat's reply, sent through its SDK channel into the app's [target] entry activity, which is run. */
  private fun wechatReplies(resp: BaseResp, target: Class<*>) {
    val bundle = Bundle().also { resp.toBundle(it) }
    // A context that reports WeChat's package name, so the message appears to come from WeChat.
    val wechatApp = object : ContextWrapper(app) {
      override fun getPackageName() = "com.tencent.mm"
    }
    // Under Robolectric, the activity this send starts is only recorded and not run, so the test
    // runs it by hand below.
    MMessageActV2.send(wechatApp, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = target.name
      this.bundle = bundle
      content = "weixin://sendresp?appid=${AppComponent.WECHAT_APP_ID}"
      token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
    })
    // Takes the recorded intent and adds the message token extra before launching the target with
    // it.
    val reply = shadowOf(app).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    @Suppress("UNCHECKED_CAST")
    assertTrue(Robolectric.buildActivity(target as Class<android.app.Activity>, reply).create().get().isFinishing)
  }

  @Test
  fun phoneLoginRefusesAWrongCodeThenSignsIn() {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val b = login.mBinding
    val phone = "13800000001"
    // A seven-digit number is refused on the device with the illegal-phone toast, before any code
    // is requested.
    b.edtLoginPhone.setText("1380000")
    b.btnGetCode.performClick()
    assertEquals(app.getString(R.string.error_msg_illegal_phone), toast())

    b.edtLoginPhone.setText(phone)
    b.btnGetCode.performClick()
    // The countdown has started once the button reads 59s, and the button is no longer clickable
    // from then on.
    idleUntil { b.btnGetCode.text == "59s" }
    assertFalse(b.btnGetCode.isClickable)
    // The server records each code it sends. getValue throws if nothing was sent to this number.
    val code = server.sentCodes.getValue(phone)

    // Picks a code that surely differs from the one sent: 111111 if the real code is 000000,
    // otherwise 000000.
    b.edtLoginSmsCode.setText(if (code == "000000") "111111" else "000000")
    b.btnLogin.performClick() // not agreed yet: the agreement dialog
    // Accepting the agreement dialog both selects ivAgree and carries on with the login, which the
    // server then refuses with the wrong-code toast.
    val agreement = ShadowDialog.getLatestDialog() as ConfirmDialog
    agreement.binding.tvDcPositive.performClick()
    idleUntil { toast() == "验证码错误" }
    assertTrue(b.ivAgree.isSelected)
    assertFalse(login.isFinishing)

    b.edtLoginSmsCode.setText(code)
    b.btnLogin.performClick()
    idleUntil { login.isFinishing }
    assertTrue(users.isLoggedIn())
    assertEquals("138****0001", users.userInfoLiveData.value!!.maskPhone)
    // The MMKV "MARK" store records how the user last signed in.
    assertEquals("phone", MMKV.mmkvWithID("MARK").decodeString("LAST_LOGIN_WAY"))

    // signed out, a new login screen waits for its own sign-in: the earlier results don't reach it
    users.logOut()
    // The toast count is noted first, so any toast a stale result caused on the new screen would
    // raise it.
    val toasts = ShadowToast.shownToastCount()
    val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // Runs every pending main-looper task, so anything posted to the new screen has already
    // happened before the checks.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertFalse(again.isFinishing)
    assertEquals(toasts, ShadowToast.shownToastCount())
  }

  @Test
  fun wechatLoginCompletesWithWechatsReply() {
    installWechat()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // The agreement must be ticked before the WeChat button starts WeChat.
    login.mBinding.ivAgree.performClick()
    login.mBinding.btnLoginWechat.performClick()
    // The click must launch an activity in WeChat's package.
    assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component!!.packageName)

    // An ERR_OK auth response, delivered through WXEntryActivity, completes the sign-in and
    // finishes the login screen.
    wechatReplies(SendAuth.Resp().apply { code = "auth-code"; errCode = BaseResp.ErrCode.ERR_OK }, WXEntryActivity::class.java)
    idleUntil { login.isFinishing }
    assertTrue(users.isLoggedIn())
    assertEquals("wechat", MMKV.mmkvWithID("MARK").decodeString("LAST_LOGIN_WAY"))
  }

  @Test
  fun bindPhoneBindsTheSignedInUser() {
    signIn()
    val bind = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
    val b = bind.mBinding
    b.edtBindPhonePhone.setText("13800000002")
    b.btnSendSmsCode.performClick()
    // The send is accepted once the countdown shows 59s. Only then does the server hold a code for
    // this number.
    idleUntil { b.btnSendSmsCode.text == "59s" }
    b.edtBindPhoneSmsCode.setText(server.sentCodes.getValue("13800000002"))
    b.btnConfirm.performClick()
    idleUntil { bind.isFinishing }
    assertEquals(app.getString(R.string.bind_phone_success), toast())
    assertEquals("138****0002", users.userInfoLiveData.value!!.maskPhone)
    // A bind screen opened afterwards stays open: the earlier success does not finish it.
    assertFalse(Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get().isFinishing)
  }

  /** Opens Vip signed in, picks WeChat Pay and pays the selected product; gives the screen and its order id. */
  private fun payWithWechat(): Pair<VipActivity, String> {
    signIn()
    installWechat()
    AppInjector.component.appConfigViewModelProvider.get().loadConfig()
    val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
    // Waits until the four products have loaded; the first is then selected.
    idleUntil { vip.goodAdapter.itemCount == 4 }
    assertTrue(vip.productList.first().selected)
    // A view holder exists only after the RecyclerView has laid out, so the click waits for it.
    idleUntil { vip.mBinding.rvGoods.findViewHolderForAdapterPosition(1) != null }
    vip.mBinding.rvGoods.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
    // Tapping the second product moves the selection, so only one product is selected at a time.
    assertEquals(listOf(false, true, false, false), vip.productList.map { it.selected })
    vip.mBinding.clVipPayMethodWechat.performClick()
    assertTrue(vip.mBinding.clVipPayMethodWechat.isSelected)
    vip.mBinding.btnPay.performClick()
    // the pay request goes to WeChat's SDK (no WeChat that pays here); WeChat's reply is what counts
    idleUntil { vip.pendingPayCount == 1 }
    // The order id must already be set once the pay request is pending; the callers pass it to the
    // server.
    return vip to vip.mVipOrder.orderId!!
  }

  @Test
  fun vipComesOnlyOnceTheServerSaysTheOrderIsPaid() {
    val (vip, orderId) = payWithWechat()
    // WeChat reports success, but the server hasn't marked the order paid, so the pay result is
    // false and the user gets no VIP.
    wechatReplies(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }, WXPayEntryActivity::class.java)
    idleUntil { vip.mVipViewModel.payResultLiveData.value == false }
    users.loadUserInfo()
    // userEvent getting a value shows that loadUserInfo has finished, so the VIP check below reads
    // fresh data.
    idleUntil { users.userEvent.value != null }
    assertFalse(users.isVip())

    // Only after the server marks the order paid does a new query give true and the reloaded user
    // turn VIP.
    server.membership.markPaid(orderId)
    vip.mVipViewModel.queryOrder(0, orderId)
    idleUntil { vip.mVipViewModel.payResultLiveData.value == true }
    users.loadUserInfo()
    idleUntil { users.isVip() }
  }

  @Test
  fun aCancelledWechatPayLeavesTheUserWithoutVip() {
    val (vip, _) = payWithWechat()
    // A user-cancel reply shows the app's cancel toast, clears the pending pay and grants nothing.
    wechatReplies(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
    idleUntil { toast() == "已取消支付" }
    assertEquals(0, vip.pendingPayCount)
    assertFalse(users.isVip())
  }

  @Test
  fun redeemRefusesAnUnknownCodeAndGivesVipForAValidOne() {
    signIn()
    // Issued with a null uid, unlike the owned codes in myTicketsListsTheUsersCodes.
    val code = server.membership.issueCode(null, "30天会员", 30)
    val redeem = Robolectric.buildActivity(RedeemVipActivity::class.java).setup().get()
    redeem.binding.edtRedeemVipCode.setText("UNKNOWN42")
    redeem.binding.btnRedeemVip.performClick()
    // An unknown code gets the server's refusal toast and leaves the user without VIP.
    idleUntil { toast() == "兑换码不存在" }
    assertFalse(users.isVip())

    redeem.binding.edtRedeemVipCode.setText(code)
    redeem.binding.btnRedeemVip.performClick()
    // A valid code shows a ConfirmDialog whose message starts with the success text, and the user
    // is VIP by then.
    idleUntil { (ShadowDialog.getLatestDialog() as? ConfirmDialog)?.isShowing == true }
    assertTrue(users.isVip())
    val message = (ShadowDialog.getLatestDialog() as ConfirmDialog).binding.tvDcContent.text.toString()
    assertTrue(message, message.startsWith("兑换成功"))

    // The same code a second time is refused with the server's already-used toast.
    redeem.binding.btnRedeemVip.performClick()
    idleUntil { toast() == "兑换码已被使用" }
  }

  @Test
  fun myTicketsListsTheUsersCodes() {
    val uid = signIn()
    val code = server.membership.issueCode(uid, "7天会员", 7)
    // A code owned by another uid must not show, so the list holds exactly one ticket.
    server.membership.issueCode("someone-else", "1天会员", 1)
    val tickets = Robolectric.buildActivity(MyTicketsActivity::class.java).setup().get()
    idleUntil { tickets.mTicketAdapter.itemCount == 1 }
    val ticket: Ticket = tickets.mTicketAdapter.tickets.single()
    assertEquals(code, ticket.giftCode)
    assertEquals(Ticket.STATUS_AVAILABLE, ticket.status)
    assertTrue(tickets.mBinding.tvMyTicketsDesc.isShown)
    // Waits for the RecyclerView to lay out its one row, not only for the adapter to be filled.
    idleUntil { tickets.mBinding.rvTickets.childCount == 1 }
  }

  @Test
  fun aShareLinkFromTheClipboardIsSubmittedAndListed() {
    signIn()
    // The clipboard text wraps the link in other words, so the screen must pull the URL out of it.
    app.getSystemService(ClipboardManager::class.java)
      .setPrimaryClip(ClipData.newPlainText("share", "快来看 https://social.example/p/123 视频神器"))
    val controller = Robolectric.buildActivity(ShareForVipActivity::class.java).setup()
    // The window is given focus before the clipboard dialog appears; accepting that dialog fills
    // the field with the bare URL.
    controller.windowFocusChanged(true)
    val share = controller.get()
    (ShadowDialog.getLatestDialog() as ConfirmDialog).binding.tvDcPositive.performClick()
    assertEquals("https://social.example/p/123", share.binding.edtSfvSubmit.text.toString())
    assertTrue(share.binding.btnSubmit.isEnabled)

    share.binding.btnSubmit.performClick()
    // A successful submit clears the field and shows the submitted toast.
    idleUntil { share.binding.edtSfvSubmit.text.isEmpty() }
    assertEquals(app.getString(R.string.sfv_submitted), toast())
    share.binding.edtSfvSubmit.setText("https://social.example/p/123")
    // Submitting the same URL again is refused with the server's duplicate toast.
    share.binding.btnSubmit.performClick()
    idleUntil { toast() == "该链接已提交过" }

    share.binding.btnShareHistory.performClick()
    // The history button's intent is only recorded, so the history screen is built from it by
    // hand.
    val intent = shadowOf(share).nextStartedActivity
    assertEquals(SFVHistoryActivity::class.java.name, intent.component!!.className)
    val history = Robolectric.buildActivity(SFVHistoryActivity::class.java, intent).setup().get()
    idleUntil { history.binding.rvHistory.adapter != null }
    val item = (history.binding.rvHistory.adapter as dssy.SfvHistoryAdapter).items.single() as SFVHistory
    assertEquals("https://social.example/p/123", item.shareUrl)
    // A new submission is listed with the server's pending review status.
    assertEquals("审核中", item.result)
    idleUntil { history.binding.rvHistory.childCount == 1 }
  }

  @Test
  fun aShareMaterialIsShownAndItsTextCopied() {
    signIn()
    // The material's media URL points at the test server, so the image load stays local.
    server.membership.materials += JsonObject().apply {
      addProperty("id", 1)
      addProperty("text", "一键去水印，试试这个")
      addProperty("mediaType", "image")
      addProperty("mediaUrl", server.url + "/material.png")
    }
    val material = Robolectric.buildActivity(ShareMaterialActivity::class.java).setup().get()
    idleUntil { material.binding.tvContent.text.isNotEmpty() }
    assertEquals("一键去水印，试试这个", material.binding.tvContent.text.toString())
    assertTrue(material.binding.ivSm.isShown)
    material.binding.btnCopy.performClick()
    // Copy puts exactly the material's text on the clipboard and shows the copied toast.
    assertEquals("一键去水印，试试这个", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    assertEquals(app.getString(R.string.sm_copied), toast())
  }

  @Test
  fun aGiftReviewIsSentWithThePickedScreenshot() {
    val uid = signIn()
    // Granted up front, so tapping pick opens the chooser without asking for permission.
    shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES")
    val gift = Robolectric.buildActivity(GiftForVipActivity::class.java).setup().get()
    // Waits until the status reads none and no loading dialog of this screen is still showing.
    idleUntil { gift.binding.tvReviewStatus.text == app.getString(R.string.gift_for_vip_none) && !hasLoading(gift) }

    gift.binding.btnPickImage.performClick()
    // The pick goes out as ACTION_GET_CONTENT for a result, which the test answers itself.
    val pick = shadowOf(gift).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
    val screenshot = File(app.cacheDir, "rating.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    // Returns a file Uri as the picked screenshot. The upload leaves the status at reviewing, and
    // the server then holds one file.
    shadowOf(gift).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(screenshot)))
    idleUntil { gift.binding.tvReviewStatus.text == app.getString(R.string.gift_for_vip_reviewing) }
    assertEquals(1, server.membership.files.size)

    // After the server reviews the upload, a newly opened screen shows the pass status and the
    // reloaded user is VIP.
    server.membership.review(uid, 2, null)
    val again = Robolectric.buildActivity(GiftForVipActivity::class.java).setup().get()
    idleUntil { again.binding.tvReviewStatus.text == app.getString(R.string.gift_for_vip_pass) }
    users.loadUserInfo()
    idleUntil { users.isVip() }

    // before Android 13, images are read under READ_EXTERNAL_STORAGE
    shadowOf(app).denyPermissions("android.permission.READ_MEDIA_IMAGES")
    shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
    // SDK_INT is set to 32 by reflection so the screen takes its pre-13 branch. The finally block
    // sets it back to 35 even when the assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    try {
      again.binding.btnPickImage.performClick()
      assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(again).nextStartedActivityForResult.intent.action)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  /**
   * True while any dialog owned by the activity is showing; used to wait for its loading dialog to
   * close.
   */
  private fun hasLoading(activity: android.app.Activity) =
    ShadowDialog.getShownDialogs().any { it.isShowing && it.ownerActivity == activity }
}
