/*
 * Drives the download list screen end to end against a local FileServer. Two downloads are started
 * through the injected media download service: one for a path the server holds, and one for a path
 * it does not yet serve, so that one fails. The activity is built only after both settle. The rows
 * helper reads every laid-out row in adapter order, headers and footer included, so each assertion
 * checks the whole list. The holder helper finds one download row by name. Play, retry, delete and
 * clear then run in that order, each waiting on service state before rows are read again.
 */
package com.zenratix.dashen.ui

import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.FileServer
import com.zenratix.dashen.R
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.ui.activity.DownloadListActivity
import com.zenratix.dashen.ui.activity.MediaPlayActivity
import dssy.AppInjector
import dssy.ConfirmDialog
import dssy.DownloadHolder
import dssy.MediaDownloadServiceImpl.Companion.STATUS_FAILED
import dssy.MediaDownloadServiceImpl.Companion.STATUS_SUCCESS
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** DownloadList: a finished and a failed download listed; play, retry, delete, clear. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
class DownloadListTest {
  @Test
  fun listsDownloadsThenPlaysRetriesDeletesAndClears() {
    // The fixed seed gives the same bytes on every run. The map is mutable so the missing path can
    // be served later for the retry.
    val clip = Random(5).nextBytes(30_000)
    val files = mutableMapOf("/ok.mp4" to ("video/mp4" to clip))
    FileServer(files).use { server ->
      val service = AppInjector.component.mediaDownloadServiceProvider.get()
      val done = service.startDownload(listOf(server.url("/ok.mp4")), "ok", "video", "mp4", null, null)
      val failed = service.startDownload(listOf(server.url("/late.mp4")), "late", "video", "mp4", null, null)
      // Both statuses must be final before the activity is built, so its first layout shows one
      // download in each section.
      idleUntil { done.status == STATUS_SUCCESS && failed.status == STATUS_FAILED }

      val activity = Robolectric.buildActivity(DownloadListActivity::class.java).setup().get()
      val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
      fun rows(): List<String> {
        // Layout must settle before findViewHolderForAdapterPosition returns a holder for every
        // position. Any row that is not a DownloadHolder is read as a TextView header or footer,
        // and a null holder would throw.
        idleUntil { !list.isLayoutRequested }
        return (0 until activity.adapter.itemCount).map { i ->
          when (val holder = list.findViewHolderForAdapterPosition(i)) {
            is DownloadHolder -> holder.binding.tvName.text.toString()
            else -> (holder!!.itemView as TextView).text.toString()
          }
        }
      }
      // single throws if no row, or more than one row, carries the name, so each lookup also
      // checks that names are unique.
      fun holder(name: String) = (0 until activity.adapter.itemCount).map { list.findViewHolderForAdapterPosition(it) }
        .filterIsInstance<DownloadHolder>().single { it.binding.tvName.text == name }
      // The failed download sits under the first section header with count 1, the finished one
      // under the downloaded header, and the footer row closes the list.
      assertEquals(listOf("下载中（1）", "late", "已下载（1）", "ok", "没有更多了"), rows())

      // play opens the finished file in MediaPlay
      holder("ok").binding.play.performClick()
      // nextStartedActivity pops the intent started by the play click. Its Uri must point at the
      // file the service wrote.
      val play = shadowOf(activity).nextStartedActivity
      assertEquals(MediaPlayActivity::class.java.name, play.component!!.className)
      assertEquals(Uri.fromFile(File(done.file_path)), play.getParcelableExtra<Uri>("URI_EXTRA"))

      // retrying a failed download starts it again at once
      files["/late.mp4"] = "video/mp4" to clip
      // The path is now served, so retrying brings the same task object to success. The first
      // section then vanishes and both names sit under one header counting 2.
      holder("late").binding.retry.performClick()
      idleUntil { failed.status == STATUS_SUCCESS }
      assertEquals(listOf("已下载（2）", "late", "ok", "没有更多了"), rows())

      holder("ok").binding.delete.performClick()
      // The list is read again only after the service's count drops to 1. By then the file must
      // also be gone from disk.
      idleUntil { service.downloads.size == 1 }
      assertFalse(File(done.file_path).exists())
      assertEquals(listOf("已下载（1）", "late", "没有更多了"), rows())

      // clear, once confirmed, deletes every download
      activity.findViewById<android.view.View>(R.id.btn_clear).performClick()
      (ShadowDialog.getLatestDialog() as ConfirmDialog).binding.tvDcPositive.performClick()
      // Once every task is gone the list has no rows at all, not even a header or the footer.
      idleUntil { service.downloads.isEmpty() }
      assertFalse(File(failed.file_path).exists())
      assertEquals(emptyList<String>(), rows())
    }
  }
}
