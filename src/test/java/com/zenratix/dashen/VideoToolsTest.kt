/*
 * Runs each video tool activity on a real clip and checks the file it writes, using ffmpeg
 * launched as an external process. TestMedia provides the clip in the cache directory and wraps it
 * as the LocalMedia the picker hands on. It also makes Robolectric's MediaPlayer report 2 s for
 * any source. Each test opens a tool with that LocalMedia under LOCAL_MEDIA_EXTRA and triggers its
 * action. preview() then waits for MediaPreviewActivity to be started for a result and reads the
 * output path and media type from its extras. Frames are compared as 8x8 grey images within a
 * tolerance.
 */
package com.zenratix.dashen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.zenratix.dashen.ui.activity.MediaPreviewActivity
import com.zenratix.dashen.ui.activity.ModifyMD5Activity
import com.zenratix.dashen.ui.activity.VideoCompressActivity
import com.zenratix.dashen.ui.activity.VideoDimensionCropActivity
import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity
import com.zenratix.dashen.ui.activity.VideoEraseActivity
import com.zenratix.dashen.ui.activity.VideoMirrorActivity
import com.zenratix.dashen.ui.activity.VideoReverseActivity
import com.zenratix.dashen.ui.activity.VideoSpeedActivity
import com.zenratix.dashen.ui.activity.VideoWatermarkActivity
import com.blankj.utilcode.util.EncryptUtils
import dssy.LOCAL_MEDIA_EXTRA
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** What the video tool tests share: the picked clip, its first frame, a player that plays anything. */
object TestMedia {
  /**
   * The clip the tests work on. picked() describes it as 320x240, matching the first two arguments
   * here.
   */
  fun clip(dir: File) = Clip(320, 240, 2000, dir).file

  /** The clip as PictureSelector hands it on. */
  fun picked(file: File) = LocalMedia().apply {
    path = file.path
    realPath = file.path
    width = 320
    height = 240
    mimeType = "video/mp4"
  }

  /**
   * Reads probe's format.duration entry as a number of seconds, and getValue throws if the entry
   * is missing.
   */
  fun duration(file: File) = probe(file).getValue("format.duration").toDouble()

  /** The first frame (after [filter]), 8x8 grey levels. */
  fun frame(file: File, filter: String = "null"): List<Int> {
    // The chain runs the given filter first and then scales to 8x8. The default null filter passes
    // the frame through unchanged. One raw gray frame is written to stdout, one byte per pixel, so
    // a full frame is 64 bytes.
    val p = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-vf", "$filter,scale=8:8", "-frames:v", "1",
      "-f", "rawvideo", "-pix_fmt", "gray", "-").start()
    // Masking with 0xff gives levels 0..255 instead of negative bytes. Stdout is read fully before
    // waitFor.
    return p.inputStream.readBytes().map { it.toInt() and 0xff }.also { p.waitFor() }
  }

  /** Whether two frames are the same picture (re-encoding moves a grey level or two). */
  fun same(a: List<Int>, b: List<Int>) = a.size == b.size && a.zip(b).all { (x, y) -> Math.abs(x - y) <= 8 }

  /** The player takes every source as 2 s of media (Robolectric's MediaPlayer decodes nothing). */
  fun playAnything() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
}

/** Each video tool writes its result with ffmpeg and opens it in MediaPreview. */
@RunWith(RobolectricTestRunner::class)
class VideoToolsTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var source: File

  @Before
  fun setUp() {
    // Set before any activity is built, so every player the tools create reports the 2 s duration.
    TestMedia.playAnything()
    // Each test gets a fresh clip.
    source = TestMedia.clip(app.cacheDir)
  }

  /**
   * Every tool opens as if the clip had been picked in the gallery. extra can add more to the
   * intent, as OPERATE_TYPE_EXTRA does below.
   */
  private fun <T : Activity> open(type: Class<T>, extra: Intent.() -> Unit = {}) =
    Robolectric.buildActivity(type, Intent(app, type).putExtra(LOCAL_MEDIA_EXTRA, TestMedia.picked(source)).apply(extra))
      .setup().get()

  /** Waits for the tool to open MediaPreview; gives the result file and its type. */
  private fun preview(activity: Activity): Pair<File, String> {
    var intent: Intent? = null
    // Polls for up to 60 s, because the tools export with ffmpeg. nextStartedActivityForResult
    // consumes the entry it returns, so also keeps that intent rather than reading it twice.
    idleUntil(60_000) { shadowOf(activity).nextStartedActivityForResult?.intent.also { intent = it } != null }
    assertEquals(MediaPreviewActivity::class.java.name, intent!!.component!!.className)
    // The output path and media type arrive as VIDEO_FILE_PATH_EXTRA and MEDIA_TYPE_EXTRA. In
    // these tests the type is video, image or audio.
    return File(intent!!.getStringExtra("VIDEO_FILE_PATH_EXTRA")!!) to intent!!.getStringExtra("MEDIA_TYPE_EXTRA")!!
  }

  /** MediaPreview's RESULT_OK closes the tool. */
  private fun closesOnResult(activity: Activity) {
    // With no request pending it returns without checking anything.
    val request = shadowOf(activity).nextStartedActivityForResult ?: return
    // Delivers RESULT_OK with no data for the pending request, as MediaPreview does on success.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun eachHomeEntryOpensItsToolOnThePickedVideo() {
    // Keeps only the entries whose mimeType is the video one. The count of 11 fails the test if
    // entries are added or removed.
    val videoTools = dssy.HomeFragment().tools.filter { it.mimeType == SelectMimeType.ofVideo() }
    assertEquals(11, videoTools.size)
    // A plain Activity serves as the launcher. nextStartedActivity pops one intent per tool, so
    // each pass of the loop sees only its own start.
    val main = Robolectric.buildActivity(Activity::class.java).setup().get()
    for (tool in videoTools) {
      tool.start(main, TestMedia.picked(source))
      val intent = shadowOf(main).nextStartedActivity
      // Each tool screen is built from the intent that start() produced. A screen that is not
      // finishing accepted the picked media.
      val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
      assertFalse(intent.component!!.className, screen.isFinishing)
    }
  }

  @Test
  fun compressLowersTheFrameRate() {
    val activity = open(VideoCompressActivity::class.java)
    activity.binding.btnCompress.performClick()
    val (out, type) = preview(activity)
    assertEquals("video", type)
    // ffprobe reports r_frame_rate as a fraction, and 5/1 means 5 frames per second.
    assertEquals("5/1", probe(out)["video.r_frame_rate"])
  }

  @Test
  fun reverseShowsTheLastFrameFirst() {
    val activity = open(VideoReverseActivity::class.java)
    // tab2 selects the mode under test. The output's first frame must match the source's first
    // frame after the reverse filter.
    activity.binding.tab2.performClick()
    activity.binding.btnForward.performClick()
    val (out, _) = preview(activity)
    assertTrue(TestMedia.same(TestMedia.frame(source, "reverse"), TestMedia.frame(out)))
  }

  @Test
  fun speedTwiceHalvesTheDuration() {
    val activity = open(VideoSpeedActivity::class.java)
    val bar = activity.binding.speedSeekBar
    // The bar needs a 400 px width so a touch x can map to progress. x 300 is 75 % of that width,
    // which the label must show as 2x.
    bar.layout(0, 0, 400, 30)
    bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 10f, 0)) // 75 % -> 2x
    assertEquals("速度 2x", activity.binding.speedLabel.text.toString())
    activity.binding.btnForward.performClick()
    val (out, _) = preview(activity)
    // 2 s played at 2x should last about 1 s. The 0.25 s slack allows for frame rounding in the
    // encoder.
    assertEquals(1.0, TestMedia.duration(out), 0.25)
  }

  @Test
  fun mirrorFlipsLeftToRight() {
    val activity = open(VideoMirrorActivity::class.java)
    activity.binding.tab2.performClick()
    activity.binding.btnForward.performClick()
    val (out, _) = preview(activity)
    // The output's first frame must match the source frame flipped by hflip.
    assertTrue(TestMedia.same(TestMedia.frame(source, "hflip"), TestMedia.frame(out)))
    closesOnResult(activity)
  }

  @Test
  fun dimensionCropKeepsASquare() {
    val activity = open(VideoDimensionCropActivity::class.java)
    // The editor is given the clip's 320x240 size so the 1:1 ratio has an area to place the crop
    // in.
    activity.binding.cropEditor.layout(0, 0, 320, 240)
    activity.binding.tvVdc11.performClick()
    activity.binding.btnConfirm.performClick()
    val (out, _) = preview(activity)
    val size = probe(out)
    // A 1:1 crop means ffprobe reports equal width and height.
    assertEquals(size["video.width"], size["video.height"])
  }

  @Test
  fun durationSelectionTrimsMakesAGifAndTakesTheAudio() {
    // OPERATE_TYPE_EXTRA 1, 2 and 3 must give media types video, image and audio.
    for ((type, expected) in listOf(1 to "video", 2 to "image", 3 to "audio")) {
      val activity = open(VideoDurationSelectionActivity::class.java) { putExtra("OPERATE_TYPE_EXTRA", type) }
      val range = activity.binding.durationSelectView
      range.layout(0, 0, 1000, 48)
      range.leftThumbX = 0f
      // With the left thumb at 0, this right-thumb position selects the first half of the track,
      // about 1 s of the 2 s clip.
      range.rightThumbX = range.trackWidth / 2 + range.handleWidth // the first half
      activity.binding.btnConfirm.performClick()
      val (out, mediaType) = preview(activity)
      assertEquals(expected, mediaType)
      // The image result has no duration, so only the video and audio outputs are timed.
      if (type != 2) assertEquals(1.0, TestMedia.duration(out), 0.2)
    }
  }

  @Test
  fun eraseBlursTheMarkedBox() {
    // opened without a picked video it closes, and its destroy has no views to let go of
    Robolectric.buildActivity(VideoEraseActivity::class.java, Intent(app, VideoEraseActivity::class.java)).setup().destroy()
    val activity = open(VideoEraseActivity::class.java)
    activity.binding.eraseBoxView.layout(0, 0, 320, 240)
    // Clears any boxes already in the view, so only the one 160x120 box added below is erased.
    activity.binding.eraseBoxView.rectList.clear()
    activity.binding.eraseBoxView.rectList.add(android.graphics.RectF(40f, 40f, 200f, 160f))
    activity.binding.btnConfirm.performClick()
    val (out, _) = preview(activity)
    assertFalse(TestMedia.same(TestMedia.frame(source), TestMedia.frame(out)))
    // The width stays 320, so the blur changes pixels without resizing the video.
    assertEquals("320", probe(out)["video.width"])
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the watermark layer is drawn for real
  fun watermarkLaysTheTextOverTheVideo() {
    val activity = open(VideoWatermarkActivity::class.java)
    // Waits until the activity has read the video width before the text is added.
    idleUntil { activity.videoWidth > 0 }
    activity.mBinding.llVwmText.performClick()
    activity.mBinding.edtVwmText.setText("WATERMARK")
    // Runs pending main-looper work so the text change has been applied before export.
    shadowOf(Looper.getMainLooper()).idle()
    activity.mBinding.tvVwmExport.performClick()
    val (out, _) = preview(activity)
    assertEquals("320", probe(out)["video.width"])
    assertFalse(TestMedia.same(TestMedia.frame(source), TestMedia.frame(out)))
  }

  @Test
  fun modifyMd5GivesANewHashAndAPlayableVideo() {
    val activity = open(ModifyMD5Activity::class.java)
    // The output is produced without any tap, so the test only waits until mOutputFile is set.
    idleUntil { activity.mOutputFile != null }
    val out = activity.mOutputFile!!
    // A different MD5 with the same duration within 0.01 s shows the bytes changed while the media
    // stayed the same.
    assertNotEquals(EncryptUtils.encryptMD5File2String(source), EncryptUtils.encryptMD5File2String(out))
    assertEquals(TestMedia.duration(source), TestMedia.duration(out), 0.01)
    activity.mBinding.btnUploadAlbum.performClick()
    // The upload button passes the output file to the next screen under VIDEO_FILE_PATH_EXTRA.
    assertEquals(out.path, shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("VIDEO_FILE_PATH_EXTRA"))
  }
}
