/*
 * Drives the PhotosPicker module through its JS-facing pickMedia call under Robolectric, once
 * through the system photo picker and once through the module's own GridPickerActivity. Before
 * each test, insertImages writes three PNGs and registers MediaStoreProvider at
 * MediaStore.AUTHORITY, so the module's media reads land on those rows and files. startPick calls
 * pickMedia and takes the activity-for-result request it starts; a test then feeds a result back
 * with receiveResult and settles the returned JSPromise. grid also builds GridPickerActivity from
 * that request and waits until all three cells are bound, which tap needs.
 */
package expo.modules

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenratix.dashen.MainActivity
import com.zenratix.dashen.expoModule
import com.zenratix.dashen.settle
import expo.modules.kotlin.JSPromise
import expo.modules.photospicker.grid.GridPickerActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast

/** PhotosPicker, as JS calls it, and its grid picker screen over the device's media. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosPickerTest {
  /** The device's images (MediaStore), newest first, as the test inserts them. */
  class MediaStoreProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Selection, arguments and sort order are ignored, so rows come back in insertion order (ids
     * 3, 2, 1). Each projection column is read by name from the row's ContentValues, and is null
     * where the row lacks it.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
      MatrixCursor(projection).apply {
        // A collection URI (last segment "media") returns every row; otherwise the id at the end
        // of the URI picks one row. The || keeps parseId from running on the collection URI, whose
        // last segment is not a number.
        rows.filter { uri.lastPathSegment == "media" || it.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri) }
          .forEach { row -> addRow(projection!!.map { row.get(it) }) }
      }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(files.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "image/png"

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * These are kept in the companion because Robolectric creates the provider instance itself.
     * They outlive a test, so insertImages clears the rows and rewrites the files.
     */
    companion object {
      val rows = mutableListOf<ContentValues>()
      val files = mutableMapOf<Long, File>()
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val looper = shadowOf(Looper.getMainLooper())

  private fun uri(id: Long) = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

  @Before
  fun insertImages() {
    MediaStoreProvider.rows.clear()
    // Images are inserted newest first: DATE_ADDED is 1000 + id, so id 3 (1003) is newest. The
    // image for id n is 10*n by 20 pixels, giving 30x20, 20x20 and 10x20.
    for ((id, album) in listOf(3L to "Camera", 2L to "Screenshots", 1L to "Camera")) {
      val image = BufferedImage(10 * id.toInt(), 20, BufferedImage.TYPE_INT_RGB)
      MediaStoreProvider.files[id] = File(app.cacheDir, "IMG_$id.png").also { ImageIO.write(image, "png", it) }
      MediaStoreProvider.rows += ContentValues().apply {
        put(MediaStore.MediaColumns._ID, id)
        put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_$id.png")
        put(MediaStore.MediaColumns.BUCKET_ID, album.length.toLong())
        put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album)
        put(MediaStore.MediaColumns.DATE_ADDED, 1000 + id)
        put(MediaStore.MediaColumns.SIZE, MediaStoreProvider.files[id]!!.length())
      }
    }
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }

  /**
   * Each round advances the main looper by 10 ms and then sleeps 5 ms of real time, so work off
   * the main thread can progress. After 500 rounds without done() returning true, the test fails.
   */
  private fun idleUntil(done: () -> Boolean) {
    repeat(500) {
      looper.idleFor(Duration.ofMillis(10))
      if (done()) return
      Thread.sleep(5)
    }
    throw AssertionError("timed out")
  }

  private fun startPick(activity: Activity, options: Map<String, Any?>): Pair<JSPromise, IntentForResult> {
    val picked = expoModule("PhotosPicker").call("pickMedia", options)
    // peek leaves the request in place while polling; nextStartedActivityForResult then removes
    // it, so a later startPick on the same activity sees only its own request.
    idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    return picked to shadowOf(activity).nextStartedActivityForResult
  }

  @Test
  fun pickMediaCopiesWhatTheSystemPickerReturns() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val (picked, started) = startPick(activity, mapOf("mediaType" to "image", "selectionLimit" to 5))
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
    assertEquals(5, started.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
    // This is the system picker's answer, uri(2) then uri(3). The assets keep that order, so the
    // widths are 20 and 30 with height 20, and the names are IMG_2 and IMG_3.
    val result = Intent().apply { clipData = ClipData.newRawUri("", uri(2)).apply { addItem(ClipData.Item(uri(3))) } }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)

    val assets = picked.settle() as List<*>
    assertEquals(listOf(listOf("IMG_2.png", 20, 20), listOf("IMG_3.png", 30, 20)), assets.map { (it as Map<*, *>).run { listOf(get("fileName"), get("width"), get("height")) } })
    val copy = File(Uri.parse((assets[0] as Map<*, *>)["uri"] as String).path!!)
    assertTrue(copy.readBytes().contentEquals(MediaStoreProvider.files[2]!!.readBytes()))
    assertEquals(listOf("onPickerCopyStart", "onPickerCopyProgress", "onPickerCopyProgress", "onPickerCopyEnd"), expoModule("PhotosPicker").events.map { it.name })
  }

  private fun grid(activity: Activity, limit: Int): Triple<JSPromise, IntentForResult, GridPickerActivity> {
    shadowOf(app).checkActivities(true)
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    val (picked, started) = startPick(activity, mapOf("mediaType" to "image", "selectionLimit" to limit, "theme" to mapOf("primary" to "#FF0000")))
    val screen = Robolectric.buildActivity(GridPickerActivity::class.java, started.intent).setup().get()
    val cells = screen.findViewById<RecyclerView>(expo.modules.photospicker.R.id.pp_grid)
    // findViewHolderForAdapterPosition gives null for a cell that is not yet laid out, so tap
    // needs position 2 bound before it runs.
    idleUntil { cells.adapter!!.itemCount == 3 && cells.findViewHolderForAdapterPosition(2) != null }
    return Triple(picked, started, screen)
  }

  private fun tap(screen: GridPickerActivity, position: Int) =
    screen.findViewById<RecyclerView>(expo.modules.photospicker.R.id.pp_grid).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

  /**
   * Hands the grid's setResult code and intent back to the launching activity as its result for
   * the original request.
   */
  private fun returnResult(activity: Activity, started: IntentForResult, screen: GridPickerActivity) =
    shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

  @Test
  fun gridPickerSelectsUpToTheLimit() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val (picked, started, screen) = grid(activity, limit = 2)
    // Rows are newest first, so position 0 is IMG_3, 1 is IMG_2 and 2 is IMG_1. Tapping 2 then 0
    // fills the limit of 2; the third tap is refused with a toast, and the result keeps tap order:
    // IMG_1, IMG_3.
    tap(screen, 2)
    tap(screen, 0)
    tap(screen, 1)
    assertEquals("最多只能选择 2 项", ShadowToast.getTextOfLatestToast())
    val confirm = screen.findViewById<TextView>(expo.modules.photospicker.R.id.pp_confirm)
    assertEquals("完成(2)", confirm.text.toString())
    confirm.performClick()
    assertTrue(screen.isFinishing)
    returnResult(activity, started, screen)
    assertEquals(listOf("IMG_1.png", "IMG_3.png"), (picked.settle() as List<*>).map { (it as Map<*, *>)["fileName"] })
  }

  @Test
  fun gridPickerReturnsOneTapOrACancel() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val (single, started, screen) = grid(activity, limit = 1)
    // With a limit of 1, the single tap on position 1 (IMG_2) gives a result without pressing
    // confirm.
    tap(screen, 1)
    returnResult(activity, started, screen)
    assertEquals(listOf("IMG_2.png"), (single.settle() as List<*>).map { (it as Map<*, *>)["fileName"] })

    // This is a second pick from the same activity; the cancel button answers with a result that
    // settles the promise to null.
    val (cancelled, next, cancelling) = grid(activity, limit = 3)
    cancelling.findViewById<TextView>(expo.modules.photospicker.R.id.pp_cancel).performClick()
    returnResult(activity, next, cancelling)
    assertEquals(null, cancelled.settle())
  }
}
