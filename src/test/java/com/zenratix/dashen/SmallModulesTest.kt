/*
 * Calls three Expo modules through expoModule and settles each call like a JS promise. With an
 * empty clipboard the module must report no URL and a signature of -1. After a plain-text clip is
 * set through ClipboardManager, it must detect the URL and give the clip description's timestamp
 * as the signature. NativeFile must give the same MD5 for a plain path and for a file URI with the
 * space written as %20, and copyFile must accept that URI too.
 */
package com.zenratix.dashen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs A4 (Clipboard), A5 (CompatDeviceId) and A9 (NativeFile), called as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class SmallModulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun clipboardTellsTextClipsAndTheirSignature() {
    val clipboard = expoModule("Clipboard")
    assertEquals(false, clipboard.call("detectWebUrlAsync").settle())
    assertEquals(-1L, clipboard.call("getClipboardSignatureAsync").settle())
    assertEquals(false, clipboard.getProperty("isPasteButtonAvailable"))

    val manager = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/v/1"))
    assertEquals(true, clipboard.call("detectWebUrlAsync").settle())
    assertEquals(manager.primaryClipDescription!!.timestamp, clipboard.call("getClipboardSignatureAsync").settle())
  }

  @Test
  fun compatDeviceIdHasNoLegacyId() {
    assertNull(expoModule("CompatDeviceId").call("getLegacyDeviceId").settle())
  }

  @Test
  fun nativeFileHashesAndCopies() {
    // The space in the file name checks that %20 in the URI form is decoded back to a space.
    val source = File(app.cacheDir, "a b.txt").apply { writeText("hello") }
    val copy = File(app.cacheDir, "copy.txt")
    val nativeFile = expoModule("NativeFile")
    assertEquals("5d41402abc4b2a76b9719d911017c592", nativeFile.call("hashFileMd5", source.path).settle())
    assertEquals(
      "5d41402abc4b2a76b9719d911017c592",
      nativeFile.call("hashFileMd5", "file://" + source.path.replace(" ", "%20")).settle(),
    )
    nativeFile.call("copyFile", "file://" + source.path.replace(" ", "%20"), copy.path).settle()
    assertEquals("hello", copy.readText())
  }
}
