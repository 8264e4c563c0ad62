package com.zenratix.dashen.editingtools

import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.reactnative.hybridnavigation.ReactFragment
import com.zenratix.dashen.Clip
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.R
import com.zenratix.dashen.controller
import com.zenratix.dashen.customview.PromptPaymentDialog
import com.zenratix.dashen.customview.SavedDialog
import com.zenratix.dashen.ffmpeg
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.saveAndLeave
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
import org.robolectric.util.ReflectionHelpers

/** PreviewFragment previews a result and saves it to the gallery, once a day unless VIP. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var media: MediaStoreProvider

  @Before
  fun setUp() {
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // FileProvider keeps the roots of the first app it served; each test has an app of its own.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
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

  @Test
  fun aSaveThatEndsAfterTheScreenIsGoneIsKept() {
    val video = Clip(64, 48, 1000, app.externalCacheDir!!).file
    openScreen("PreviewFragment", mapOf("action" to PreviewFragment.ACTION_VIDEO_PREVIEW, "file" to video.path)).saveAndLeave()
    assertArrayEquals(video.readBytes(), File(media.rows.values.single().getAsString(MediaColumns.DATA)).readBytes())
  }

  @Test
  fun itsDialogsComeBackWorkingWhenTheScreenIsRecreated() {
    val video = Clip(64, 48, 1000, app.externalCacheDir!!).file
    var host = openScreen("PreviewFragment", mapOf("action" to PreviewFragment.ACTION_VIDEO_PREVIEW, "file" to video.path))
    /** Re-creates the host, as a process restore does; gives the dialog of [type] that comes back. */
    fun <T : DialogFragment> recreated(type: Class<T>): T {
      host = host.controller.recreate().get()
      return type.cast(host.top.parentFragmentManager.fragments.single { type.isInstance(it) })
    }
    val save = { host.top.requireView().findViewById<View>(R.id.btn_save).performClick() }
    save()
    idleUntil { host.top.parentFragmentManager.fragments.any { it is SavedDialog } }
    val saved = recreated(SavedDialog::class.java).requireView()
    assertEquals("已保存至相册", saved.findViewById<TextView>(R.id.tv_message).text.toString())
    saved.findViewById<View>(R.id.btn_home).performClick()
    // the day's free save is used: the payment prompt, whose order button opens Member
    save()
    idleUntil { host.top.parentFragmentManager.fragments.any { it is PromptPaymentDialog } }
    recreated(PromptPaymentDialog::class.java).requireView().findViewById<View>(R.id.btn_order).performClick()
    assertEquals("Member", (host.top as ReactFragment).moduleName)
  }
}
