/*
 * Calls the MediaConversionFiles Expo module as JS would. It covers copying file and content URIs
 * to destinations, naming documents, and sharing through the Android share sheet. A copy is first
 * prepared with a request id, then run under that id. settle waits for the promise, and rejection
 * yields its error code. Sources live in cacheDir/runtime, which SharingFileProvider exposes under
 * "runtime/" in content URIs.
 */
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.zenratix.dashen.MainActivity
import com.zenratix.dashen.expoModule
import com.zenratix.dashen.rejection
import com.zenratix.dashen.settle
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** MediaConversionFiles, as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class MediaConversionFilesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val files = expoModule("MediaConversionFiles")
  /**
   * Files here are reachable through SharingFileProvider, as the content URI asserted below shows.
   */
  private val runtime = File(app.cacheDir, "runtime").apply { mkdirs() }

  /** FileProvider keeps the roots of the first app it served; each test has an app of its own. */
  @Before
  fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

  /**
   * The copy is prepared and run under the same request id. It resolves to the byte count as a
   * Double, 10.0 for the ten-character source.
   */
  private fun copy(source: String, destination: File, request: String, maxBytes: Double): Any? {
    files.call("prepareConversionFileCopy", request)
    return files.call("copyConversionFile", source, "file://${destination.path}", request, maxBytes).settle()
  }

  @Test
  fun copiesDocuments() {
    val source = File(runtime, "clip.mp4").apply { writeText("0123456789") }
    val fromFile = File(app.cacheDir, "a.mp4")
    assertEquals(10.0, copy("file://${source.path}", fromFile, "r1", 100.0))
    assertEquals("0123456789", fromFile.readText())

    val document = FileProvider.getUriForFile(app, "com.zenratix.dashen.SharingFileProvider", source).toString()
    val fromProvider = File(app.cacheDir, "b.mp4")
    // A maxBytes equal to the size, 10, passes, while 9 for r3 is rejected as too large.
    assertEquals(10.0, copy(document, fromProvider, "r2", 10.0))
    assertEquals("0123456789", fromProvider.readText())
    assertEquals("clip.mp4", files.call("getConversionDocumentName", document).settle())
    // Only the content URI yields a document name; the file URI resolves to null.
    assertEquals(null, files.call("getConversionDocumentName", "file://${source.path}").settle())

    assertEquals("ERR_MEDIA_CONVERSION_FILE_TOO_LARGE", rejection { copy(document, File(app.cacheDir, "c.mp4"), "r3", 9.0) })
    // A cancel between prepare and copy makes that copy reject as cancelled.
    files.call("prepareConversionFileCopy", "r4")
    files.call("cancelConversionFileCopy", "r4")
    assertEquals(
      "ERR_MEDIA_CONVERSION_FILE_CANCELLED",
      rejection { files.call("copyConversionFile", document, "file://${app.cacheDir}/d.mp4", "r4", 100.0).settle() })
    // Copying a document onto its own source file rejects with the general copy error.
    assertEquals("ERR_MEDIA_CONVERSION_FILE_COPY", rejection { copy(document, File(source.path), "r5", 100.0) })
  }

  @Test
  fun sharesAFileAndReportsWhetherItWasShared() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val file = File(runtime, "out.png").apply { writeText("png") }
    // The main looper is driven by hand, so the chooser launch and the result delivery run in step
    // with the assertions.
    val looper = shadowOf(Looper.getMainLooper())

    // the user leaves the share sheet without a target
    val dismissed = files.call("shareConversionFileOnAndroid", "file://${file.path}", "image/png")
    looper.idle()
    // The started intent is a chooser that wraps the SEND intent in EXTRA_INTENT. Its stream is
    // the content URI for the runtime file.
    val chooser = shadowOf(activity).nextStartedActivityForResult
    val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(Intent.ACTION_SEND, "image/png"), listOf(send.action, send.type))
    assertEquals(
      "content://com.zenratix.dashen.SharingFileProvider/runtime/out.png",
      send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
    // The test delivers a cancelled result and advances the looper 400 ms before the promise is
    // settled. The promise then resolves to false.
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
    looper.idleFor(Duration.ofMillis(400))
    assertEquals(false, dismissed.settle())

    // the share sheet's callback tells that a target was chosen
    val shared = files.call("shareConversionFileOnAndroid", "file://${file.path}", "image/png")
    looper.idle()
    // The module registers a receiver whose action contains ".CONVERSION_SHARE.". Broadcasting
    // that action to this package stands for a chosen target and resolves the promise to true.
    val callback = shadowOf(app).registeredReceivers.first { it.intentFilter.getAction(0).contains(".CONVERSION_SHARE.") }
    app.sendBroadcast(Intent(callback.intentFilter.getAction(0)).setPackage(app.packageName))
    assertEquals(true, shared.settle())

    // Sharing a file that was never written rejects, and the activity stays open.
    assertEquals(
      "ERR_MEDIA_CONVERSION_SHARE",
      rejection { files.call("shareConversionFileOnAndroid", "file://${app.cacheDir}/a.png", "image/png").settle() })
    assertFalse(activity.isFinishing)
  }
}
