package com.zenratix.dashen.editingtools

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zenratix.dashen.Clip
import com.zenratix.dashen.R
import com.zenratix.dashen.customview.RecentContainerView
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.installMediaDevice
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.top
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first frame of [file] as RGB bytes, by ffmpeg. */
fun firstFrame(file: File): ByteArray {
  val p = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
    .start()
  return p.inputStream.readBytes().also { p.waitFor() }
}

/** The mean difference of two RGB frames of width [w] inside the rectangle [x0,x1)×[y0,y1). */
fun difference(a: ByteArray, b: ByteArray, w: Int, x0: Int, y0: Int, x1: Int, y1: Int): Double {
  var sum = 0L
  for (y in y0 until y1) for (x in x0 until x1) for (c in 0..2) {
    val i = (y * w + x) * 3 + c
    sum += Math.abs((a[i].toInt() and 0xff) - (b[i].toInt() and 0xff))
  }
  return sum.toDouble() / ((x1 - x0) * (y1 - y0) * 3)
}

/** Drags a finger over [view] from one point to another. */
fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
  val t = SystemClock.uptimeMillis()
  view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
  view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0))
  view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0))
  view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0))
}

/** WatermarkRemoveFragment removes a marked region of a video (delogo). */
@RunWith(RobolectricTestRunner::class)
class WatermarkRemoveTest {
  @Test
  fun removesTheMarkedRegion() {
    val clip = Clip(160, 120, 2000, RuntimeEnvironment.getApplication().cacheDir)
    installMediaDevice(clip)
    val host = openScreen("WatermarkRemoveFragment", mapOf("uri" to clip.file.path))
    val screen = host.top as WatermarkRemoveFragment
    val export = screen.requireView().findViewById<View>(R.id.btn_action)
    val marks = screen.requireView().findViewById<RecentContainerView>(R.id.recent_container)
    // the marks' layer is laid out over the picture, at the video's 4:3
    idleUntil { export.isEnabled && marks.width > 0 && marks.width * 3 == marks.height * 4 }
    // the left half of the frame's upper half
    drag(marks, 1f, 1f, marks.width / 2f, marks.height / 2f)
    assertTrue(marks.recents.size == 1)
    export.performClick()
    idleUntil { host.top is PreviewFragment }
    val result = File((host.top as PreviewFragment).requireArguments().getBundle("props")!!.getString("file")!!)
    val (before, after) = firstFrame(clip.file) to firstFrame(result)
    assertTrue(difference(before, after, 160, 10, 10, 70, 50) > 20)
    assertTrue(difference(before, after, 160, 100, 70, 150, 110) < 8)
  }
}
