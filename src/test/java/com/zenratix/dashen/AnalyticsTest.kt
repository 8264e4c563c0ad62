/*
 * Calls RNTUmengAnalytics as JS does and checks each Umeng call through the lines logged under the
 * MobclickAgent tag, in order. The event calls log only once an activity exists. initUmeng is then
 * checked through Bugly's app id and channel.
 */
package com.zenratix.dashen

import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** RNTUmengAnalytics, as JS calls it: Umeng is told (its stand-in logs it), Bugly set up. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
  /**
   * Each call is settled before the next, so the log order matches the call order.
   */
  private fun call(method: String, vararg args: Any?) = jsCall("RNTUmengAnalytics", method, *args).settle()

  @Test
  fun pagesProfileEventsAndInit() {
    call("onPageStart", "home")
    call("onPageEnd", "home")
    call("onProfileSignIn", "u1")
    call("onProfileSignInWithProvider", "WX", "u2")
    call("onProfileSignOff")
    // Made before any activity is built, so it logs nothing, and the expected list has no entry
    // for it.
    call("sendEvent", "dropped") // no activity yet: nothing is sent
    Robolectric.buildActivity(MainActivity::class.java).setup()
    call("sendEvent", "open")
    call("sendEventLabel", "share", "wx")
    call("sendEventData", "pay", mapOf("plan" to "year"))
    // A JS number reaches Kotlin as a Double, so 1 is logged as 1.0.
    call("sendEventData", "count", mapOf("n" to 1)) // a number stays a number (JS's Double)
    assertEquals(
      listOf(
        "onPageStart home", "onPageEnd home", "onProfileSignIn u1", "onProfileSignIn WX u2", "onProfileSignOff",
        "onEventObject open {}", "onEventObject share {label=wx}", "onEventObject pay {plan=year}",
        "onEventObject count {n=1.0}",
      ),
      ShadowLog.getLogsForTag("MobclickAgent").map { it.msg },
    )

    // After initUmeng, Bugly reports the app id and channel asserted below.
    call("initUmeng")
    assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID())
    assertEquals("yyb", Bugly.getAppChannel())
  }
}
