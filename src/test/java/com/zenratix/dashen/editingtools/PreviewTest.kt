package com.zenratix.dashen.editingtools

import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.zenratix.dashen.Clip
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.R
import com.zenratix.dashen.customview.PromptPaymentDialog
import com.zenratix.dashen.customview.SavedDialog
import com.zenratix.dashen.ffmpeg
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.signInVip
import com.zenratix.dashen.startBackend
import com.zenratix.dashen.top
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PreviewFragment previews a result and saves it to the gallery, once a day unless VIP. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var media: MediaStoreProvider

  @Before
  fun setUp() {
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }

  /**
   * Opens [file] in the preview screen of [action] and saves it: gives the saved file's MIME type,
   * or null when the save is refused with the payment prompt.
   */
  private fun previewAndSave(action: String, file: File): String? {
    val host = openScreen("PreviewFragment", mapOf("action" to action, "file" to file.path))
    val screen = host.top as PreviewFragment
    screen.requireView().findViewById<android.view.View>(R.id.btn_save).performClick()
    idleUntil { screen.parentFragmentManager.fragments.any { it is SavedDialog || it is PromptPaymentDialog } }
    host.finish()
    if (screen.parentFragmentManager.fragments.any { it is PromptPaymentDialog }) return null
    val row = media.rows.values.last()
    assertArrayEquals(file.readBytes(), File(row.getAsString(MediaColumns.DATA)).readBytes())
    return row.getAsString(MediaColumns.MIME_TYPE)
  }

  @Test
  fun previewsAndSavesAVideoAndAnImageOncePerDayUnlessVip() {
    val video = Clip(64, 48, 1000, app.externalCacheDir!!).file
    assertEquals("video/mp4", previewAndSave(PreviewFragment.ACTION_VIDEO_PREVIEW, video))
    val image = File(app.externalCacheDir, "result.png")
    ffmpeg("-i", video.path, "-frames:v", "1", image.path)
    // the day's free save is used: the next one is refused until the user is VIP
    assertNull(previewAndSave(PreviewFragment.ACTION_IMAGE_PREVIEW, image))
    assertEquals(1, media.rows.size)
    startBackend().use { backend ->
      backend.signInVip()
      assertEquals("image/png", previewAndSave(PreviewFragment.ACTION_IMAGE_PREVIEW, image))
    }
  }
}
