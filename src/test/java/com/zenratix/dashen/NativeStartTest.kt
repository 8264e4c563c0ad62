/*
 * Drives the native screens under Robolectric. Each test builds an activity with setup(), acts on
 * its views as a user would, then reads what Robolectric's shadows record: the next started
 * activity, whether the activity is finishing, and the latest dialog. The splash tests share the
 * MMKV store with ID MARK. Its AGREED_USER_PROTOCOL flag decides whether the consent dialog is
 * shown; one test sets it through the agree button, the other encodes it directly. Main's pages
 * are fetched from its fragment manager by the tags f0 and f1.
 */
package com.zenratix.dashen

import android.content.Intent
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.VideoCompressActivity
import dssy.LOCAL_MEDIA_EXTRA
import com.zenratix.dashen.ui.activity.SettingsActivity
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

/** Splash (protocol consent, start task) -> Main with its tabs; Web. */
@RunWith(RobolectricTestRunner::class)
class NativeStartTest {
  /**
   * Returns the dialog most recently shown during this test. The cast throws if that dialog is of
   * another type.
   */
  private fun protocolDialog(): UserProtocolDialog = ShadowDialog.getLatestDialog() as UserProtocolDialog

  @Test
  fun splashAsksForTheProtocolThenStartsMain() {
    // Refusing must finish the splash without starting anything, so nextStartedActivity stays
    // null.
    val refused = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    assertTrue(protocolDialog().isShowing)
    protocolDialog().binding.tvUpDisagree.performClick()
    assertTrue(refused.isFinishing)
    assertNull(shadowOf(refused).nextStartedActivity)

    // A second splash is built because the refused one is already finishing. From here
    // protocolDialog() returns whichever dialog was shown last.
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    protocolDialog().binding.tvUpAgree.performClick()
    // Agreeing must store the consent in MMKV as well as start Main, so a later launch can skip
    // the dialog.
    assertTrue(MMKV.mmkvWithID("MARK").decodeBool("AGREED_USER_PROTOCOL"))
    assertEquals(NativeMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun splashWithTheProtocolAgreedStartsMainAtOnce() {
    Robolectric.buildActivity(SplashActivity::class.java).setup() // MMKV ready
    MMKV.mmkvWithID("MARK").encode("AGREED_USER_PROTOCOL", true)
    // The latest dialog is captured before the splash is built. Finding the same one afterwards
    // shows the splash opened no new dialog.
    val before = ShadowDialog.getLatestDialog()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    assertEquals(before, ShadowDialog.getLatestDialog())
    assertEquals(NativeMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
  }

  @Test
  fun mainTabsSwitchPages() {
    val main = Robolectric.buildActivity(NativeMainActivity::class.java).setup().get()
    val binding = main.binding
    // Main opens on page index 0 with the home tab selected.
    assertEquals(0, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavHome.isSelected)
    binding.tvBottomNavMine.performClick()
    // Runs pending main-looper work before the page index and the tab selection are read. The
    // switch back to home below is read without idling.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(1, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavMine.isSelected)
    assertFalse(binding.tvBottomNavHome.isSelected)
    binding.tvBottomNavHome.performClick()
    assertEquals(0, binding.viewPager.currentItem)
    assertTrue(binding.tvBottomNavHome.isSelected)
  }

  @Test
  fun homeEntryPicksTheMediaThenOpensItsTool() {
    val main = Robolectric.buildActivity(NativeMainActivity::class.java).setup().get()
    // the user taps a moment after the screen shows (PictureSelector ignores taps within 600 ms of boot)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    // The home page is fetched by tag f0. Its ll_home_tools row holds TextView entries, and
    // single() throws unless exactly one of them carries the video_compress label.
    val tools = main.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
      .findViewById<android.view.ViewGroup>(R.id.ll_home_tools)
    (0 until tools.childCount).map { tools.getChildAt(it) as TextView }
      .single { it.text == main.getString(R.string.video_compress) }.performClick()
    // the user picks a video in PictureSelector's gallery
    val media = LocalMedia().apply { path = "/sdcard/DCIM/clip.mp4"; mimeType = "video/mp4" }
    // Calls the result listener held by the picker's config, as the gallery does after a pick.
    // Main must respond by starting VideoCompressActivity with the media under LOCAL_MEDIA_EXTRA.
    SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(media))
    val started = shadowOf(main).nextStartedActivity
    assertEquals(VideoCompressActivity::class.java.name, started.component!!.className)
    // Only the path of the media read back from the extra is compared.
    assertEquals(media.path, (started.getParcelableExtra(LOCAL_MEDIA_EXTRA) as LocalMedia?)!!.path)
  }

  @Test
  fun mineOpensLoginAndItsAccountScreens() {
    val main = Robolectric.buildActivity(NativeMainActivity::class.java).setup().get()
    main.binding.tvBottomNavMine.performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    // The mine page exists under tag f1 once the tab switch and the idle above have run. While
    // signed out, its name line shows mine_login and opens LoginActivity when tapped.
    val mine = main.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
    val name = mine.findViewById<TextView>(R.id.tv_mine_name)
    assertEquals(main.getString(R.string.mine_login), name.text)
    name.performClick()
    assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    // Entries are matched by label, so their order in ll_mine_entries does not matter. single()
    // fails if zero entries or more than one carry the settings text.
    val entries = mine.findViewById<android.view.ViewGroup>(R.id.ll_mine_entries)
    val settings = (0 until entries.childCount).map { entries.getChildAt(it) as TextView }
      .single { it.text == main.getString(R.string.settings) }
    settings.performClick()
    assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
  }

  @Test
  fun webLoadsItsUrlAndGoesBack() {
    val url = "https://example.org/privacy"
    // The page URL arrives under the URL_EXTRA key. The shadow WebView records the last URL given
    // to it.
    val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("URL_EXTRA", url)).setup().get()
    assertEquals(url, shadowOf(web.binding.webView).lastLoadedUrl)
    web.binding.toolbar.ivBack.performClick()
    assertTrue(web.isFinishing)

    // Without a URL extra the activity is expected to finish during setup.
    val empty = Robolectric.buildActivity(WebActivity::class.java).setup().get()
    assertTrue(empty.isFinishing)
  }
}
