/*
 * Exercises the image erase screen against a backend created with each test instance and closed
 * afterwards, with the backend URL property cleared. An 80x60 grey PNG with a red square is loaded
 * into the editor. A touch stroke across the square becomes step one, and the preview click sends
 * it off for erasing. The erased bitmap is then compared pixel by pixel with the original, using
 * the stroke's mask. Undo, redo and compare are checked by bitmap identity, followed by the
 * free-tier refusal and the login-gated save to the media store.
 */
package com.zenratix.dashen.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.signInVip
import com.zenratix.dashen.startBackend
import com.zenratix.dashen.ui.activity.ImageEraseActivity
import com.zenratix.dashen.ui.activity.VipActivity
import dssy.AppComponent
import dssy.TipDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ImageErase: a stroke's area erased through the backend, undo, redo, compare, the free erases' limit, save after login. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEraseTest {
  /**
   * The backend is created along with the test instance. Clearing its URL property in stopBackend
   * keeps later tests from pointing at a closed backend.
   */
  private val backend = startBackend()

  @After
  fun stopBackend() {
    System.clearProperty(AppComponent.BACKEND_URL)
    backend.close()
  }

  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun erasesTheStrokedAreaThenUndoRedoCompareLimitAndSave() {
    // a grey photo with a small red square in its middle
    val photo = File(app.cacheDir, "photo.png")
    // The square spans x 37..42 and y 27..32, six pixels each way. So (40, 30) lies inside it and
    // (5, 5) in the grey.
    val image = BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 80) for (y in 0 until 60) image.setRGB(x, y, if (x in 37..42 && y in 27..32) 0xE02020 else 0x808080)
    ImageIO.write(image, "png", photo)
    val activity = Robolectric.buildActivity(
      ImageEraseActivity::class.java, Intent(app, ImageEraseActivity::class.java).putExtra("PATH_EXTRA", photo.path)
    ).setup().get()
    val binding = activity.binding
    val editor = binding.imageEraseEditor
    // The loop waits until the original bitmap is available and the gesture view has the photo's
    // 60/80 proportions. Strokes are drawn only after the view is laid out that way.
    idleUntil { runCatching { editor.getOriginalImageBitmap() }.isSuccess && editor.gestureView.height == editor.gestureView.width * 3 / 4 }
    val original = editor.getOriginalImageBitmap()

    // a brush stroke across the square
    val view = editor.gestureView
    val y = view.height / 2f
    // Every event uses time 0 and the same y, half the view's height; only x varies.
    fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    // The stroke runs from 35% to 65% of the width in 3% steps, about x 28 to 52 of the 80-pixel
    // image, so it crosses the square.
    touch(MotionEvent.ACTION_DOWN, view.width * 0.35f)
    for (i in 1..10) touch(MotionEvent.ACTION_MOVE, view.width * (0.35f + 0.03f * i))
    touch(MotionEvent.ACTION_UP, view.width * 0.65f)
    // One finished stroke moves the step index from 0 to 1 and shows the preview button.
    assertEquals(1, editor.getCurStepIndex())
    assertEquals(View.VISIBLE, binding.ivPreview.visibility)

    // The mask is captured before the erase is applied, because afterwards the gesture bitmap no
    // longer shows the stroke.
    val mask = editor.getGestureBitmap()
    binding.ivPreview.performClick()
    // The wait lasts until the first step holds its result and a bitmap is cached. The single
    // cached bitmap must be the very one shown.
    idleUntil { editor.steps[0].result != null && editor.bitmapCache.isNotEmpty() }
    val erased = editor.getCurImageBitmap()
    assertSame(editor.bitmapCache.values.single(), erased)
    assertEquals(View.VISIBLE, binding.tvIeSave.visibility)

    // the result differs from the photo only where the stroke's mask was, and there the red is gone;
    // the applied stroke is no longer drawn over it, nor sent again
    val after = editor.getGestureBitmap()
    var changed = 0
    for (x in 0 until 80) for (yy in 0 until 60) {
      val m = mask.getPixel(x, yy)
      // A mask pixel counts as stroked when it is more than half opaque and its mean of red, green
      // and blue is above 127.
      val masked = Color.alpha(m) > 127 && (Color.red(m) + Color.green(m) + Color.blue(m)) / 3 > 127
      assertTrue(Color.red(after.getPixel(x, yy)) < 128)
      if (erased.getPixel(x, yy) != original.getPixel(x, yy)) {
        assertTrue("($x, $yy) changed outside the mask", masked)
        changed++
      }
    }
    assertTrue(changed > 0)
    // The square's centre must change while a grey corner stays the same, so the erase both acted
    // and stayed local.
    assertNotEquals(original.getPixel(40, 30), erased.getPixel(40, 30))
    assertEquals(original.getPixel(5, 5), erased.getPixel(5, 5))

    // undo shows the photo, redo the erased image; compare shows the photo while held
    binding.ivUndo.performClick()
    // Undo returns to step 0, whose image is the original bitmap instance itself. Redo and holding
    // compare are likewise checked with assertSame.
    assertEquals(0, editor.getCurStepIndex())
    assertSame(original, editor.getCurImageBitmap())
    binding.ivRedo.performClick()
    assertSame(erased, editor.getCurImageBitmap())
    binding.ivCompare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    assertSame(original, editor.getCurImageBitmap())
    binding.ivCompare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    assertSame(erased, editor.getCurImageBitmap())

    // without VIP, three erases a day: the fourth is refused with the server's message, whose confirm opens VIP
    fun stroke() {
      touch(MotionEvent.ACTION_DOWN, view.width * 0.1f)
      touch(MotionEvent.ACTION_MOVE, view.width * 0.2f)
      touch(MotionEvent.ACTION_UP, view.width * 0.3f)
      binding.ivPreview.performClick()
    }
    // it is 0, then 1, so the cache grows to 2, then 3 entries. The next stroke is the fourth
    // erase and gets a TipDialog instead.
    repeat(2) { stroke(); idleUntil { editor.bitmapCache.size == it + 2 } }
    stroke()
    idleUntil { ShadowDialog.getLatestDialog() is TipDialog }
    val refusal = ShadowDialog.getLatestDialog() as TipDialog
    assertTrue(refusal.binding.tvContent.text.contains("开通会员"))
    refusal.binding.tvConfirm.performClick()
    assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    // The image shown after the refusal is kept so it can be compared with the saved file.
    val shown = editor.getCurImageBitmap()

    // saving asks for login first; signed in, the erased image goes to the gallery
    val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // Saving without signing in shows a TipDialog and adds no row to the media store provider.
    binding.tvIeSave.performClick()
    assertTrue(ShadowDialog.getLatestDialog() is TipDialog)
    assertTrue(media.rows.isEmpty())
    backend.signInVip()
    binding.tvIeSave.performClick()
    idleUntil { activity.saved }
    // The provider's single row gives the written file through its DATA column.
    val saved = File(media.rows.values.single().getAsString(MediaStore.MediaColumns.DATA))
    val written = ImageIO.read(saved)
    assertEquals(80, written.width)
    // The saved image keeps the photo's 80-pixel width and the shown bitmap's colour at the
    // square's centre.
    assertEquals(shown.getPixel(40, 30), written.getRGB(40, 30))
    assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
  }
}
