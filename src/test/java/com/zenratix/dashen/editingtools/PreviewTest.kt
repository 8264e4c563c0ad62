package com.zenratix.dashen.editingtools

import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.R
import com.zenratix.dashen.customview.SavedDialog
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.testVideo
import com.zenratix.dashen.top
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job B7: PreviewFragment previews a result and saves it to the gallery. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var media: MediaStoreProvider

  @Before
  fun setUp() {
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }

  /** Opens [file] in the preview screen of [action], saves it, and gives the saved file's MIME type. */
  private fun previewAndSave(action: String, file: File): String {
    val host = openScreen("PreviewFragment", mapOf("action" to action, "file" to file.path))
    val screen = host.top as PreviewFragment
    screen.requireView().findViewById<android.view.View>(R.id.btn_save).performClick()
    idleUntil { screen.parentFragmentManager.fragments.any { it is SavedDialog } }
    val row = media.rows.values.last()
    assertArrayEquals(file.readBytes(), File(row.getAsString(MediaColumns.DATA)).readBytes())
    host.finish()
    return row.getAsString(MediaColumns.MIME_TYPE)
  }

  @Test
  fun previewsAndSavesAVideoAndAnImage() {
    val video = testVideo(File(app.externalCacheDir, "result.mp4"))
    assertEquals("video/mp4", previewAndSave(PreviewFragment.ACTION_VIDEO_PREVIEW, video))
    val image = File(app.externalCacheDir, "result.png")
    val p = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", video.path, "-frames:v", "1", image.path).start()
    assertEquals(0, p.waitFor())
    assertEquals("image/png", previewAndSave(PreviewFragment.ACTION_IMAGE_PREVIEW, image))
  }
}
