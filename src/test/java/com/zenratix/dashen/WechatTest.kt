/*
 * Checks the Wechat Expo module against the WeChat OpenSDK under Robolectric. Calls are rejected
 * with error codes when no app is registered, when the app id is blank, or when WeChat is missing.
 * A login then either fails once the app comes back with no answer, or resolves with WeChat's
 * reply. loginWithWechat sets up both login tests: it installs a com.tencent.mm package,
 * registers, and waits until the request starts an activity in that package.
 */
package com.zenratix.dashen

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenratix.dashen.wxapi.WXEntryActivity
import expo.modules.kotlin.JSPromise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Wechat module over the real WeChat OpenSDK, and WXEntryActivity handing WeChat's reply on. */
@RunWith(RobolectricTestRunner::class)
class WechatTest {
  /**
   * One application serves all members, and shadowOf(app) reads the activities started through it.
   */
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun withoutWechatLoginIsRefused() {
    val wechat = expoModule("Wechat")
    // Nothing is registered yet, so even the install check is refused.
    assertEquals("ERR_NOT_REGISTERED", rejection { wechat.call("isInstalled").settle() })
    // An id of a single space is refused, so blank ids count as bad, not only empty ones.
    assertEquals("ERR_BAD_APP_ID", rejection { wechat.call("registerApp", mapOf("appId" to " ")).settle() })

    wechat.call("registerApp", mapOf("appId" to "wx0123456789abcdef")).settle()
    // Registration works without WeChat, but no com.tencent.mm package exists here, so login is
    // refused instead of starting an activity.
    assertEquals(false, wechat.call("isInstalled").settle())
    assertEquals("ERR_NOT_INSTALLED", rejection { wechat.call("login").settle() })
  }

  /** Logs in with WeChat installed, once the request has reached WeChat. */
  private fun loginWithWechat(state: String?): JSPromise {
    // Robolectric's package manager knows no packages until one is installed, so this is what
    // makes isInstalled resolve true.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
    val wechat = expoModule("Wechat")
    wechat.call("registerApp", mapOf("appId" to "wx0123456789abcdef")).settle()
    assertEquals(true, wechat.call("isInstalled").settle())
    val login = wechat.call("login", state)
    // Polls up to 500 times, 10 ms apart (about 5 s), and firstNotNullOf throws if no activity has
    // started by then.
    val request = (1..500).firstNotNullOf { shadowOf(app).nextStartedActivity ?: null.also { Thread.sleep(10) } }
    assertEquals("com.tencent.mm", request.component!!.packageName)
    return login
  }

  @Test
  fun loginWechatNeverAnswersIsRejectedOnceTheAppIsBack() {
    val login = loginWithWechat(null)
    // Bringing MainActivity up plays the user returning without an answer, and 3 s of main-looper
    // time follows.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals("ERR_NO_RESULT", rejection { login.settle() })
  }

  @Test
  fun loginCompletesWithWechatsReply() {
    val login = loginWithWechat("s1")

    // WeChat answers through the same SDK channel, into the app's WXEntryActivity.
    val bundle = Bundle()
    // State s1 matches the state login was called with.
    SendAuth.Resp().apply {
      code = "auth-code"
      state = "s1"
      errCode = 0
    }.toBundle(bundle)
    // Sending from a context that reports com.tencent.mm as its package makes the message appear
    // to come from WeChat.
    val wechatApp = object : ContextWrapper(app) {
      override fun getPackageName() = "com.tencent.mm"
    }
    MMessageActV2.send(wechatApp, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = "${app.packageName}.wxapi.WXEntryActivity"
      this.bundle = bundle
      content = "weixin://sendresp?appid=wx0123456789abcdef"
      token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
    })
    val reply = shadowOf(app).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, reply).create().get()
    assertEquals(mapOf("code" to "auth-code", "state" to "s1"), login.settle())
    // After handing the reply on, WXEntryActivity finishes itself.
    assertTrue(activity.isFinishing)
  }
}
