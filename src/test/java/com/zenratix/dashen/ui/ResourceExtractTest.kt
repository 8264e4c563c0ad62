/*
 * Runs resource extraction against a local FileServer and a backend created with each test
 * instance, whose URL property is cleared afterwards. The server holds an HTML page and the media
 * it links. Text containing the page's URL is extracted into four result fragments: video, image,
 * audio and text. Each fragment is read as the tvContent strings of its result rows. Saving the
 * video row then goes through the shared media download service. Text without a link must be
 * refused with a toast, and repeated extractions must end in a VIP confirm dialog.
 */
package com.zenratix.dashen.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenratix.dashen.FileServer
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.startBackend
import com.zenratix.dashen.ui.activity.ResourceExtractActivity
import dssy.AppComponent
import dssy.AppInjector
import dssy.ConfirmDialog
import dssy.ItemReResultBinding
import dssy.MediaDownloadServiceImpl
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ResourceExtract: a shared link's page extracted and saved; an illegal link; the daily limit's VIP prompt. */
@RunWith(RobolectricTestRunner::class)
class ResourceExtractTest {
  private val backend = startBackend()

  @After
  fun stopBackend() {
    System.clearProperty(AppComponent.BACKEND_URL)
    backend.close()
  }

  /**
   * The seeded bytes let the saved file be compared byte for byte.
   */
  private val clip = Random(3).nextBytes(40_000)
  /**
   * The page holds one video source, one image and body text split by a bold tag. The text result
   * joins the title and body as "Cats\nA cat jumps.".
   */
  private val page = """<html><head><title>Cats</title></head><body>
    <video controls><source src="/media/cat.mp4" type="video/mp4"></video>
    <img src="/media/cat.png"><p>A cat <b>jumps</b>.</p></body></html>"""

  /**
   * Each child of layout_results is one result row. The cast throws if a row is not a
   * LinearLayout.
   */
  private fun rows(fragment: androidx.fragment.app.Fragment): List<LinearLayout> {
    val list = fragment.requireView().findViewById<LinearLayout>(com.zenratix.dashen.R.id.layout_results)!!
    return (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
  }

  private fun text(row: LinearLayout) = ItemReResultBinding.bind(row).tvContent.text.toString()

  @Test
  fun extractsAPageSavesItsVideoRefusesAnIllegalLinkAndAsksForVipPastTheLimit() {
    FileServer(mapOf(
      "/s/share" to ("text/html" to page.toByteArray()),
      "/media/cat.mp4" to ("video/mp4" to clip),
      "/media/cat.png" to ("image/png" to ByteArray(10)),
    )).use { files ->
      val activity = Robolectric.buildActivity(ResourceExtractActivity::class.java).setup().get()
      val binding = activity.binding
      // The URL is embedded in other words, so extraction must pick the link out of free text.
      binding.edtSource.setText("Look at this ${files.url("/s/share")} (shared)")
      binding.btnExtract.performClick()
      // The wait lasts until the tabs show and the video fragment has a view, since rows calls
      // requireView, which throws before then.
      idleUntil { binding.layoutTabs.visibility == View.VISIBLE && activity.videoResultFragment.view != null }
      assertEquals(0, binding.viewPager.currentItem)
      // The relative srcs come back as the server's absolute URLs. The audio list is empty because
      // the page has no audio.
      assertEquals(listOf(files.url("/media/cat.mp4")), rows(activity.videoResultFragment).map(::text))
      assertEquals(listOf(files.url("/media/cat.png")), rows(activity.imageResultFragment).map(::text))
      assertEquals(emptyList<String>(), rows(activity.audioResultFragment).map(::text))
      assertEquals(listOf("Cats\nA cat jumps."), rows(activity.textResultFragment).map(::text))

      // saving the video goes through the download service
      ItemReResultBinding.bind(rows(activity.videoResultFragment)[0]).btnAction.performClick()
      val service = AppInjector.component.mediaDownloadServiceProvider.get()
      // singleOrNull stays null unless exactly one download exists, so the wait also confirms that
      // only one task was started.
      idleUntil { service.downloads.singleOrNull()?.status == MediaDownloadServiceImpl.STATUS_SUCCESS }
      val task = service.downloads.single()
      assertEquals("video", task.media_type)
      assertArrayEquals(clip, File(task.file_path).readBytes())

      binding.edtSource.setText("no link in here")
      binding.btnExtract.performClick()
      idleUntil { ShadowToast.getTextOfLatestToast() == "无法识别的链接" }

      // three answered extractions a day without VIP (the refused text used none up): the fourth is refused with a VIP prompt
      binding.edtSource.setText(files.url("/s/share"))
      val results = activity.resourceExtractViewModel.resultLiveData
      // Each pass waits for resultLiveData to hold a new object. The !== identity check sees a
      // fresh result even when its content is equal. With the first extraction, these make three
      // answered ones, so the next click is refused.
      repeat(2) {
        val last = results.value
        binding.btnExtract.performClick()
        idleUntil { results.value !== last }
      }
      binding.btnExtract.performClick()
      idleUntil { ShadowDialog.getLatestDialog() is ConfirmDialog }
      val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
      assertTrue(dialog.binding.tvDcContent.text.contains("开通会员"))
      // Along with the dialog, the refusal shows the error layout.
      assertEquals(View.VISIBLE, binding.layoutError.visibility)
    }
  }
}
