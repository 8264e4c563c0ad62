/*
 * Runs ImageWatermarkRemoveFragment end to end with native graphics. It opens a 200×200 grey PNG
 * with a red square, and a stroke dragged through the middle marks the square. Preview sends the
 * mask to the backend and shows the result as a second TuyaFrame, revoke and recovery drop and
 * restore that frame, and save is refused until the user is VIP. The shared helpers shot and
 * reddish turn a view into a bitmap and judge a pixel. The backend and MediaStoreProvider hold the
 * state the assertions read: sent SMS codes, VIP status and saved gallery rows.
 */
package com.zenratix.dashen.editingtools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenratix.dashen.MediaStoreProvider
import com.zenratix.dashen.R
import com.zenratix.dashen.customview.PromptPaymentDialog
import com.zenratix.dashen.customview.SavedDialog
import com.zenratix.dashen.customview.TuyaFrame
import com.zenratix.dashen.idleUntil
import com.zenratix.dashen.openScreen
import com.zenratix.dashen.signInVip
import com.zenratix.dashen.startBackend
import com.zenratix.dashen.top
import dssy.AppInjector
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** What [view] shows, as a bitmap of its size. */
fun shot(view: View): Bitmap =
  Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

/** Whether [color] is mostly red. */
fun reddish(color: Int) = Color.red(color) > 150 && Color.green(color) < 100

/** ImageWatermarkRemoveFragment paints a mask, inpaints it through the server, undoes, redoes and saves. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageWatermarkRemoveTest {
  @Test
  fun inpaintsThePaintedMaskUndoesRedoesAndSavesForVipOnly() {
    // Registers MediaStoreProvider under the MediaStore authority, so the rows a save inserts can
    // be read back from media.rows.
    val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // a grey picture with a red mark in its middle
    val picture = File(RuntimeEnvironment.getApplication().cacheDir, "picture.png")
    // The red square spans 90 to 110 on both axes, which is the middle of the 200×200 image, so
    // the shown picture's centre pixel starts out reddish.
    Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
      Canvas(this).apply {
        drawColor(Color.GRAY)
        drawRect(90f, 90f, 110f, 110f, Paint().apply { color = Color.RED })
      }
      picture.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    startBackend().use { backend ->
      // a signed-in user who is not VIP
      AppInjector.component.backendClient.sendSmsCode("13800000000")
      // Signs in with the code the backend recorded for this number, which leaves the user signed
      // in but not VIP.
      runBlocking { AppInjector.component.userViewModelProvider.get().phoneSignIn("13800000000", backend.sentCodes["13800000000"]!!) }
      val host = openScreen("ImageWatermarkRemoveFragment", mapOf("uri" to picture.path))
      val screen = host.top as ImageWatermarkRemoveFragment
      val root = screen.requireView()
      val frames = root.findViewById<FrameLayout>(R.id.tuya_container)
      // shot builds a bitmap from the view's size, and createBitmap fails on a zero width, so
      // pixel reads must wait for layout.
      idleUntil { frames.width > 0 }
      val first = frames.getChildAt(0) as TuyaFrame
      assertTrue(reddish(shot(first.imageView).getPixel(frames.width / 2, frames.height / 2)))

      // paint over the mark, then have it removed
      val (cx, cy) = frames.width / 2f to frames.height / 2f
      // A horizontal stroke 60 px long, centred on the container, crosses the red mark.
      drag(first.tuyaView, cx - 30, cy, cx + 30, cy)
      root.findViewById<View>(R.id.btn_preview).performClick()
      // Inpainting goes through the server, so the test waits both for a second frame and for its
      // image to arrive.
      idleUntil { frames.childCount == 2 && (frames.getChildAt(1) as TuyaFrame).imageView.drawable != null }
      val result = frames.getChildAt(1) as TuyaFrame
      val middle = shot(result.imageView).getPixel(frames.width / 2, frames.height / 2)
      // Color.GRAY has a red channel of 136, so the centre must lie within 20 of that and must not
      // be reddish.
      assertTrue(Math.abs(Color.red(middle) - Color.red(Color.GRAY)) < 20 && !reddish(middle))

      // Revoke removes the result frame, and recovery must put back the very same view object.
      root.findViewById<View>(R.id.btn_revoke).performClick()
      assertEquals(1, frames.childCount)
      root.findViewById<View>(R.id.btn_recovery).performClick()
      assertEquals(result, frames.getChildAt(1))

      // saving: refused (the payment prompt) until the user is VIP
      val save = root.findViewById<View>(R.id.btn_action)
      save.performClick()
      idleUntil { screen.parentFragmentManager.fragments.any { it is PromptPaymentDialog } }
      // The refused tap saved nothing.
      assertEquals(0, media.rows.size)
      backend.signInVip()
      Thread.sleep(600) // the save button takes one tap in 500 ms
      save.performClick()
      idleUntil { screen.parentFragmentManager.fragments.any { it is SavedDialog } }
      // The last inserted row's DATA column is the saved file's path, and a non-red centre shows
      // the inpainted picture was saved, not the original.
      val saved = BitmapFactory.decodeFile(media.rows.values.last().getAsString(MediaColumns.DATA))
      assertTrue(!reddish(saved.getPixel(saved.width / 2, saved.height / 2)))
    }
  }
}
