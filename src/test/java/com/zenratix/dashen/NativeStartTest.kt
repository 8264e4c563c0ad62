package com.zenratix.dashen

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.ui.activity.SplashActivity
import com.zenratix.dashen.ui.activity.WebActivity
import dssy.UserProtocolDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.zenratix.dashen.ui.activity.MainActivity as NativeMainActivity

/** Job C1: Splash (protocol consent, start task) -> Main with its tabs; Web. */
@RunWith(RobolectricTestRunner::class)
class NativeStartTest {
  private fun protocolDialog(): UserProtocolDialog = ShadowDialog.getLatestDialog() as UserProtocolDialog

  @Test
  fun splashAsksForTheProtocolThenStartsMain() {
    val refused = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    assertTrue(protocolDialog().isShowing)
    protocolDialog().binding.tvUpDisagree.performClick()
    assertTrue(refused.isFinishing)
    assertNull(shadowOf(refused).nextStartedActivity)

    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    protocolDialog().binding.tvUpAgree.performClick()
    assertTrue(MMKV.mmkvWithID("MARK").decodeBool("AGREED_USER_PROTOCOL"))
    assertEquals(NativeMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun splashWithTheProtocolAgreedStartsMainAtOnce() {
    Robolectric.buildActivity(SplashActivity::class.java).setup() // MMKV ready
    MMKV.mmkvWithID("MARK").encode("AGREED_USER_PROTOCOL", true)
    val before = ShadowDialog.getLatestDialog()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    assertEquals(before, ShadowDialog.getLatestDialog())
    assertEquals(NativeMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
  }

  @Test
  fun mainTabsSwitchPages() {
    val main = Robolectric.buildActivity(NativeMainActivity::class.java).setup().get()
    val binding = main.binding
    assertEquals(0, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavHome.isSelected)
    binding.tvBottomNavMine.performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(1, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavMine.isSelected)
    assertFalse(binding.tvBottomNavHome.isSelected)
    binding.tvBottomNavHome.performClick()
    assertEquals(0, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavHome.isSelected)
  }

  @Test
  fun webLoadsItsUrlAndGoesBack() {
    val url = "https://example.org/privacy"
    val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("URL_EXTRA", url)).setup().get()
    assertEquals(url, shadowOf(web.binding.webView).lastLoadedUrl)
    web.binding.toolbar.ivBack.performClick()
    assertTrue(web.isFinishing)

    val empty = Robolectric.buildActivity(WebActivity::class.java).setup().get()
    assertTrue(empty.isFinishing)
  }
}
