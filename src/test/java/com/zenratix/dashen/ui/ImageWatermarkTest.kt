package com.zenratix.dashen.ui

import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.luck.picture.lib.entity.LocalMedia
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.ui.activity.ImageWatermarkActivity
import dssy.ImagePickedCallback
import dssy.LOCAL_MEDIA_EXTRA
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** ImageWatermark: a text, an image and a drawn watermark on a photo, exported to the gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageWatermarkTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun png(name: String, width: Int, height: Int, rgb: Int) = File(app.cacheDir, name).also { file ->
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
    ImageIO.write(image, "png", file)
  }

  private fun media(file: File) = LocalMedia().apply {
    path = file.path
    realPath = file.path
    mimeType = "image/png"
  }

  @Test
  fun watermarksAPhotoWithTextAnImageAndAPathAndExportsIt() {
    val photo = png("photo.png", 200, 150, 0x3060A0)
    val activity = Robolectric.buildActivity(
      ImageWatermarkActivity::class.java,
      Intent(app, ImageWatermarkActivity::class.java).putExtra(LOCAL_MEDIA_EXTRA, media(photo))
    ).setup().get()
    val binding = activity.mBinding
    idleUntil { activity.bitmap != null && binding.watermarkEditor.width > 0 }

    // an image watermark, as the gallery picker hands it back
    binding.tvIwmImage.performClick()
    ImagePickedCallback(activity, false).onResult(arrayListOf(media(png("stamp.png", 40, 40, 0xF0C020))))
    idleUntil { binding.contentIwmImage.root.visibility == View.VISIBLE }

    // a text watermark over it: the input comes up for it, then its panel
    binding.tvIwmText.performClick()
    idleUntil { binding.layoutIwmTextInput.visibility == View.VISIBLE }
    binding.edtIwmText.setText("Hello")
    val text = binding.watermarkEditor.textView
    idleUntil { text.width > 30 && binding.watermarkEditor.getSelectedItem()!!.bitmap.width == text.width }
    binding.tvIwmTextDone.performClick()
    idleUntil { binding.contentIwmText.root.visibility == View.VISIBLE }
    assertEquals("Hello", text.text.toString())
    // a swatch gives the text its colour at the alpha bar's full start
    binding.contentIwmText.vWmtColor4.performClick()
    assertEquals(0xFFF44336.toInt(), text.currentTextColor)

    // an orange stroke across the top of the photo, kept by Confirm
    binding.tvIwmPath.performClick()
    binding.contentIwmPath.vWmpColor5.performClick()
    val editor = binding.watermarkEditor
    val time = SystemClock.uptimeMillis()
    val y = editor.height * 0.1f
    editor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, editor.width * 0.1f, y, 0))
    for (step in 2..9) editor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, editor.width * step / 10f, y, 0))
    editor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, editor.width * 0.9f, y, 0))
    binding.contentIwmPath.ivWmpConfirm.performClick()
    idleUntil { binding.contentIwmPath.root.visibility != View.VISIBLE }

    val gallery = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    binding.tvIwmExport.performClick()
    idleUntil { ShadowToast.getTextOfLatestToast() == "已导出到相册" }
    val exported = ImageIO.read(File(gallery.rows.values.single().getAsString(MediaStore.MediaColumns.DATA)))
    assertEquals(200, exported.width)
    assertEquals(150, exported.height)
    // the stamp and the red text over it sit in the middle, the stroke across the top; the corners keep the photo
    assertEquals(0x3060A0, exported.getRGB(2, 2) and 0xFFFFFF)
    val colours = (0 until 200).flatMap { x -> (0 until 150).map { y -> exported.getRGB(x, y) and 0xFFFFFF } }.toSet()
    assertTrue(0xF0C020 in colours)
    assertTrue(0xF44336 in colours)
    assertEquals(0xFF9800, exported.getRGB(100, 15) and 0xFFFFFF)
  }
}
