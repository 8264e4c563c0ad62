package com.zenratix.dashen

import android.graphics.PixelFormat
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.ui.bundle.compat.ThumbnailView
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.navigation.androidx.NavigationFragment
import com.reactnative.hybridnavigation.HybridFragment
import com.warkiz.widget.IndicatorSeekBar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A video tool screen that JS opened with [editType] on [clip]. */
private class ToolScreen(name: String, editType: Int, clip: Clip) {
  val activity = openScreen(name, mapOf("editType" to editType, "uri" to Uri.fromFile(clip.file).toString()))

  private val navigation: NavigationFragment
    get() = activity.navigationFragment!!

  fun <T : View> view(id: Int): T = navigation.rootFragment!!.requireView().findViewById(id)

  /** The player has read the clip (it may have played it to the end meanwhile). */
  fun prepared() = view<PlayerView>(R.id.player).player!!.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }

  /** Presses export and waits for the screen it pushes; gives that screen's props. */
  fun export(): android.os.Bundle {
    idleUntil { prepared() && view<View>(R.id.btn_action).isEnabled }
    view<View>(R.id.btn_action).performClick()
    idleUntil { navigation.topFragment !== navigation.rootFragment }
    val top = navigation.topFragment as HybridFragment
    assertEquals("PreviewFragment", top.moduleName)
    return top.props
  }
}

/** Drags [view] from [fromX] to [toX] on its middle line. */
private fun drag(view: View, fromX: Float, toX: Float) {
  val y = view.height / 2f
  val t = SystemClock.uptimeMillis()
  for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
  }
}

private fun duration(file: File) = probe(file).getValue("format.duration").toDouble()

/** The video tools' tests run on a 4 s 320x240 clip, with the device's decoders and frames for it. */
abstract class OnAClip {
  @get:Rule val dir = TemporaryFolder()
  lateinit var clip: Clip

  @Before
  fun setUp() {
    clip = Clip(320, 240, 4000, dir.root)
    installMediaDevice(clip)
  }
}

/** VideoTimeClipFragment: the range's start dragged to 1 s of 4, then exported. */
@RunWith(RobolectricTestRunner::class)
class VideoTimeClipTest : OnAClip() {

  private fun exportFrom1s(editType: Int): Pair<android.os.Bundle, File> {
    val screen = ToolScreen("VideoTimeClipFragment", editType, clip)
    idleUntil { screen.view<View>(R.id.clipping_view).visibility == View.VISIBLE }
    val range = screen.view<ThumbnailView>(R.id.clipping_view)
    drag(range, 1f, range.width / 4f)
    val props = screen.export()
    return props to File(props.getString("file")!!)
  }

  @Test
  fun refusesAnEditTypeItDoesNotOffer() {
    // it offers trim (0), GIF (2) and audio (8); speed (5) is the edit screen's
    ToolScreen("VideoTimeClipFragment", 5, clip)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals("无法读取文件", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
  }

  @Test
  fun trim() {
    val (props, out) = exportFrom1s(0)
    assertEquals("action_video_preview", props.getString("action"))
    assertEquals(3.0, duration(out), 0.1)
    assertEquals("h264", probe(out)["video.codec_name"])
  }

  @Test
  fun rangedGif() {
    val (props, out) = exportFrom1s(2)
    assertEquals("action_image_preview", props.getString("action"))
    val gif = probe(out)
    assertEquals("gif", gif["video.codec_name"])
    assertEquals("640", gif["video.width"])
    assertEquals(3.0, duration(out), 0.25)
  }

  @Test
  fun rangedAudio() {
    val (props, out) = exportFrom1s(8)
    assertEquals("action_audio_preview", props.getString("action"))
    val mp3 = probe(out)
    assertEquals("mp3", mp3["audio.codec_name"])
    assertTrue(mp3.keys.none { it.startsWith("video.") })
    assertEquals(3.0, duration(out), 0.1)
  }
}

/** VideoEditingFragment, one edit type a case. */
@RunWith(RobolectricTestRunner::class)
class VideoEditingTest : OnAClip() {

  /** Opens the screen for [editType], lets [choose] set its options, exports; gives the pushed preview's file. */
  private fun edit(editType: Int, action: String = "action_video_preview", choose: (ToolScreen) -> Unit = {}): File {
    val screen = ToolScreen("VideoEditingFragment", editType, clip)
    idleUntil { screen.prepared() }
    choose(screen)
    val props = screen.export()
    assertEquals(action, props.getString("action"))
    return File(props.getString("file")!!)
  }

  @Test
  fun sizeCrop() {
    val out = edit(1) { screen ->
      // the display shows the player's surface at the clip's size; the crop window is held to 1:1
      val surface = screen.view<PlayerView>(R.id.player).videoSurfaceView as SurfaceView
      shadowOf(surface).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240)
      idleUntil { screen.view<View>(R.id.image_crop).visibility == View.VISIBLE }
      screen.view<RadioGroup>(R.id.aspect_ratio).check(R.id.aspect_ratio_2)
    }
    // 240x240 from x 40; y and the height keep a pixel off the frame's edges
    assertEquals(listOf("240", "238"), probe(out).let { listOf(it["video.width"], it["video.height"]) })
  }

  @Test
  fun gif() {
    val gif = probe(edit(2, "action_image_preview"))
    assertEquals("gif", gif["video.codec_name"])
    assertEquals("160", gif["video.width"])
  }

  @Test
  fun speed() {
    val out = edit(5) { it.view<IndicatorSeekBar>(R.id.speed_seek).setProgress(75f) }
    assertEquals(2.0, duration(out), 0.3)
    assertEquals("aac", probe(out)["audio.codec_name"])
  }

  @Test
  fun mirror() {
    val out = edit(6) { it.view<RadioGroup>(R.id.mirror_ratio).check(R.id.h_symmetry) }
    assertEquals("640", probe(out)["video.width"])
  }

  @Test
  fun md5Change() {
    val screen = ToolScreen("VideoEditingFragment", 7, clip)
    val shown = screen.view<TextView>(R.id.tv_new_md5).text.toString()
    screen.view<View>(R.id.btn_new_md5).performClick()
    val out = File(screen.export().getString("file")!!)
    // each press appends its number to a copy: "0", then "1"
    assertEquals(clip.file.readBytes().toList() + '1'.code.toByte(), out.readBytes().toList())
    assertEquals(md5(out), screen.view<TextView>(R.id.tv_new_md5).text.toString())
    assertTrue(shown != md5(out) && md5(clip.file) == screen.view<TextView>(R.id.tv_old_md5).text.toString())
    assertEquals(4.0, duration(out), 0.1)
  }

  @Test
  fun extractAudio() {
    val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    val screen = ToolScreen("VideoEditingFragment", 8, clip)
    idleUntil { screen.view<View>(R.id.extract_audio_info).visibility == View.VISIBLE }
    assertTrue(screen.view<TextView>(R.id.audio_info_right).text.contains("编码: aac"))
    idleUntil { screen.view<View>(R.id.btn_action).isEnabled }
    screen.view<View>(R.id.btn_action).performClick()
    idleUntil { media.rows.isNotEmpty() }
    idleUntil { ShadowToast.shownToastCount() > 0 }
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("音频已保存至Music/"))
    val saved = File(media.rows.values.single().getAsString(MediaStore.MediaColumns.DATA))
    assertTrue(saved.path, saved.path.contains("/Music/"))
    val audio = probe(saved)
    assertEquals("aac", audio["audio.codec_name"])
    assertTrue(audio.keys.none { it.startsWith("video.") })
  }

  @Test
  fun reverse() {
    val out = edit(9) {
      it.view<SwitchCompat>(R.id.video_reverse).isChecked = true
      it.view<SwitchCompat>(R.id.audio_reverse).isChecked = true
    }
    assertEquals(4.0, duration(out), 0.1)
    // its first frame is the clip's last
    assertTrue(frameDifference(out, 0.0, clip.file, 3.9) < frameDifference(out, 0.0, clip.file, 0.0))
  }

  @Test
  fun quality() {
    // the middle quality is chosen: CRF 28 at 80 % of the frame rate
    assertEquals("8/1", probe(edit(10))["video.r_frame_rate"])
  }

  private fun md5(file: File) = java.security.MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  /** Mean difference of two frames' grey levels, at [a] seconds into [fileA] and [b] into [fileB]. */
  private fun frameDifference(fileA: File, a: Double, fileB: File, b: Double): Double {
    fun grey(file: File, at: Double): ByteArray {
      val raw = File(dir.root, "frame.gray")
      ffmpeg("-ss", "$at", "-i", file.path, "-frames:v", "1", "-vf", "scale=32:24", "-f", "rawvideo", "-pix_fmt", "gray", raw.path)
      return raw.readBytes()
    }
    val x = grey(fileA, a)
    val y = grey(fileB, b)
    return x.indices.sumOf { Math.abs((x[it].toInt() and 255) - (y[it].toInt() and 255)) }.toDouble() / x.size
  }
}
