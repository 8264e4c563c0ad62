package com.zenratix.dashen.editingtools

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.ui.bundle.compat.HorizontalSlideColorPicker
import android.view.View
import android.view.ViewGroup
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.entity.LocalMedia
import com.zenratix.dashen.Clip
import com.zenratix.dashen.ffmpeg
import com.zenratix.dashen.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** WatermarkAddFragment draws pen, text and image watermarks over a picture or a video. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkAddTest {
  private val dir = RuntimeEnvironment.getApplication().cacheDir

  /**
   * Opens [source] in the screen of [action], draws a pen line along the top, adds the text (moved
   * to the bottom) and a red picture (in the middle), exports, and gives the first frame of the
   * result as a bitmap with the layer's size.
   */
  private fun watermark(action: Int, source: File, frameWidth: Int, frameHeight: Int): Bitmap {
    val host = openScreen("WatermarkAddFragment", mapOf("editType" to action, "uri" to source.path))
    val root = host.top.requireView()
    val layer = root.findViewById<View>(R.id.layer_container)
    val export = root.findViewById<View>(R.id.btn_action)
    idleUntil { export.isEnabled && layer.width * frameHeight == layer.height * frameWidth }
    val (w, h) = layer.width.toFloat() to layer.height.toFloat()

    root.findViewById<View>(R.id.btn_pen).performClick()
    // the pen's colour comes from the colour picker (white at its left end) once it is shown
    idleUntil { root.findViewById<View>(R.id.color_picker).width > 0 }
    drag(root.findViewById(R.id.tuya), w * 0.1f, h * 0.1f, w * 0.9f, h * 0.1f)

    root.findViewById<View>(R.id.btn_text).performClick()
    idleUntil { root.findViewById<View>(R.id.text_handle).width > 0 }
    root.findViewById<View>(R.id.btn_back).performClick()
    val stickers = root.findViewById<ViewGroup>(R.id.gif_container)
    idleUntil { stickers.getChildAt(0).width > 0 }
    drag(root.findViewById(R.id.gif_container), w / 2, h / 2, w / 2, h * 0.8f)

    root.findViewById<View>(R.id.btn_icon).performClick()
    val picture = File(dir, "sticker.png")
    Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.RED)
      picture.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val gallery = generateSequence { shadowOf(host).nextStartedActivityForResult }
      .first { it.intent.component!!.className == PictureSelectorSupporterActivity::class.java.name }
    val chosen = arrayListOf(LocalMedia().apply { realPath = picture.path })
    shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(chosen))
    idleUntil { stickers.childCount == 2 && stickers.getChildAt(1).width > 0 }

    export.performClick()
    idleUntil { host.top is PreviewFragment }
    val result = File((host.top as PreviewFragment).requireArguments().getBundle("props")!!.getString("file")!!)
    val frame = File(dir, "frame.png")
    ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", result.path, "-frames:v", "1", "-s", "${w.toInt()}x${h.toInt()}", frame.path)
      .start().waitFor()
    host.finish()
    return BitmapFactory.decodeFile(frame.path)
  }

  /** The overlays show where they were put: the white line, the white text, the red picture. */
  private fun assertOverlays(frame: Bitmap) {
    val (w, h) = frame.width to frame.height
    val white = { x: Int, y: Int -> Color.red(frame.getPixel(x, y)) > 200 && Color.blue(frame.getPixel(x, y)) > 200 }
    assertTrue(white(w / 2, (h * 0.1).toInt()))
    assertTrue((0 until w).any { x -> (h * 0.75).toInt().rangeTo((h * 0.85).toInt()).any { y -> white(x, y) } })
    val middle = frame.getPixel(w / 2, h / 2)
    assertTrue(Color.red(middle) > 200 && Color.green(middle) < 80 && Color.blue(middle) < 80)
    assertTrue(Color.blue(frame.getPixel(w / 20, h / 2)) < 140)
  }

  @Test
  fun watermarksAPictureAndAVideo() {
    // a dark blue picture
    val picture = File(dir, "picture.png")
    Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.rgb(0, 0, 90))
      picture.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    assertOverlays(watermark(WatermarkAddFragment.ACTION_IMAGE_WATERMARK_ADD, picture, 320, 240))

    // a dark blue video of the same size and length, with sound
    val clip = Clip(160, 120, 2000, dir)
    ffmpeg("-f", "lavfi", "-i", "color=c=0x00005a:size=160x120:rate=10:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
      "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.file.path)
    installMediaDevice(clip)
    assertOverlays(watermark(WatermarkAddFragment.ACTION_VIDEO_WATERMARK_ADD, clip.file, 160, 120))

    // a colour picker made in code lays out with the default colours
    HorizontalSlideColorPicker(RuntimeEnvironment.getApplication()).layout(0, 0, 300, 40)
  }
}
