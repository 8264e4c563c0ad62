/*
 * Runs MediaPreviewActivity and MediaPlayActivity under Robolectric, with MediaStoreProvider
 * registered for the media store so that each save appears as a row whose DATA column is the saved
 * path. The save test needs its steps in order: the first save stamps LAST_SAVE_TIME in the MARK
 * store, a second save within a day opens the VIP tip instead, and a VIP user then saves again.
 * The other tests cover the confirmation before leaving an unsaved image, and MediaPlay playing
 * both a local file and a URL with headers.
 */
package com.zenratix.dashen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.entity.User
import com.zenratix.dashen.ui.activity.MediaPlayActivity
import com.zenratix.dashen.ui.activity.MediaPreviewActivity
import com.zenratix.dashen.ui.activity.VipActivity
import dssy.TipDialog
import java.io.File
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
import org.robolectric.shadows.util.DataSource

/** MediaPreview shows a tool's result and saves it once a day for a user without VIP; MediaPlay plays. */
@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var media: MediaStoreProvider
  private lateinit var video: File

  @Before
  fun setUp() {
    // It is registered under MediaStore.AUTHORITY so that the activity's inserts reach it, and its
    // rows are read back to find the saved files.
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    TestMedia.playAnything()
    video = TestMedia.clip(app.cacheDir)
  }

  /**
   * setup takes the activity through create, start and resume before returning it.
   */
  private fun preview(file: File, type: String) = Robolectric.buildActivity(MediaPreviewActivity::class.java,
    Intent(app, MediaPreviewActivity::class.java).putExtra("VIDEO_FILE_PATH_EXTRA", file.path).putExtra("MEDIA_TYPE_EXTRA", type))
    .setup().get()

  @Test
  fun savesOnceThenRefusesWithin24HoursUnlessVipAndClosesTheTool() {
    val activity = preview(video, "video")
    // Runs the work the activity posted to the main looper before isPlaying is asked.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.getMediaPlayService().isPlaying())

    activity.mBinding.tvSave.performClick()
    // the save records its time, which the daily limit reads
    idleUntil { MMKV.mmkvWithID("MARK").decodeLong("LAST_SAVE_TIME") > 0 }
    // A stamp from within the last minute shows that this save wrote it.
    assertTrue(System.currentTimeMillis() - MMKV.mmkvWithID("MARK").decodeLong("LAST_SAVE_TIME") < 60_000)
    val saved = media.rows.values.single().getAsString(MediaStore.MediaColumns.DATA)
    // The copy keeps the .mp4 extension and every byte of the source, judged by equal length.
    assertTrue(saved, saved.endsWith(".mp4") && File(saved).length() == video.length())

    // a second save within 24 hours is refused with the tip, which leads to the VIP screen
    activity.mBinding.tvSave.performClick()
    (ShadowDialog.getLatestDialog() as TipDialog).binding.tvConfirm.performClick()
    assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    // There is still one row, because the refused save inserted nothing.
    assertEquals(1, media.rows.size)

    // a VIP user has no daily limit
    activity.mUserViewModel.userInfoLiveData.value = User().apply { vipExpiresAt = "2099-01-01T00:00:00.000Z" }
    activity.mBinding.tvSave.performClick()
    idleUntil { media.rows.size == 2 }

    // once saved, closing also closes the tool that opened the preview
    activity.mBinding.btnClose.performClick()
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
  }

  @Test
  fun anUnsavedResultAsksBeforeLeavingAndAnImageShowsWithoutControls() {
    val image = File(app.cacheDir, "frame.png")
    ffmpeg("-i", video.path, "-frames:v", "1", image.path)
    val activity = preview(image, "image")
    // An image is shown without a seek bar.
    assertEquals(View.GONE, activity.mBinding.seekBar.visibility)
    activity.onBackPressedDispatcher.onBackPressed()
    // Going back with an unsaved result does not leave yet; instead it opens a ConfirmDialog whose
    // positive button finishes the activity.
    assertFalse(activity.isFinishing)
    val dialog = ShadowDialog.getLatestDialog() as dssy.ConfirmDialog
    dialog.binding.tvDcPositive.performClick()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun mediaPlayPlaysAFileAndAUrl() {
    val file = Robolectric.buildActivity(MediaPlayActivity::class.java, Intent(app, MediaPlayActivity::class.java)
      .putExtra("URI_EXTRA", Uri.fromFile(video)).putExtra("MEDIA_TYPE_EXTRA", "video")).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(file.getMediaPlayService().isPlaying())
    assertEquals(View.GONE, file.binding.ivLoading.visibility)
    file.binding.ivPlay.performClick()
    assertFalse(file.getMediaPlayService().isPlaying())

    FileServer(mapOf("/clip.mp4" to ("video/mp4" to video.readBytes()))).use { server ->
      val url = server.url("/clip.mp4")
      // hashMapOf gives a HashMap, which is Serializable and so fits putExtra.
      val headers = hashMapOf("Referer" to server.url("/"))
      val remote = Robolectric.buildActivity(MediaPlayActivity::class.java, Intent(app, MediaPlayActivity::class.java)
        .putExtra("URL_EXTRA", url).putExtra("HEADER_MAP_EXTRA", headers).putExtra("MEDIA_TYPE_EXTRA", "video")).setup().get()
      shadowOf(Looper.getMainLooper()).idle()
      val player = remote.getMediaPlayService()
      // The shadow MediaPlayer's data source equals one built from the same URL and headers, so
      // the headers reach the player through the extra unaltered.
      assertEquals(DataSource.toDataSource(remote, Uri.parse(url), headers), shadowOf(player.mediaPlayer).dataSource)
      assertTrue(player.isPlaying())
    }
  }
}
