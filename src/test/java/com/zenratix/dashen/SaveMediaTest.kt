/*
 * Tests SaveMediaModule through the JS bridge against an in-memory media store registered under
 * MediaStore.AUTHORITY. MediaStoreProvider keeps inserted rows in insertion order and derives each
 * row's DATA path from RELATIVE_PATH and DISPLAY_NAME under external storage. It opens that file
 * when the module writes to the row. The save helper calls the module with a source file, a type
 * constant and an options map, then waits for the resolved path. saved() checks that the file at
 * that path holds the source bytes, and reports the collection URI and MIME type of the single row
 * pointing at it.
 */
package com.zenratix.dashen

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.facebook.react.bridge.JSError
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The device's media store: rows by content URI, each file under external storage as its DATA. */
class MediaStoreProvider : ContentProvider() {
  /**
   * Rows are keyed by the URI that insert returned. The linked map keeps insertion order, and its
   * size yields the next id.
   */
  val rows = linkedMapOf<Uri, ContentValues>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    // Copies the given values, so later changes by the caller do not reach the stored row.
    val row = ContentValues(values)
    // For example, a RELATIVE_PATH of DCIM/Camera and a DISPLAY_NAME of clip.mp4 give <external
    // storage>/DCIM/Camera/clip.mp4 as DATA.
    val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH))
    row.put(MediaColumns.DATA, File(dir, row.getAsString(MediaColumns.DISPLAY_NAME)).path)
    // Ids start at 1 and are counted over all collections together. With two rows already stored,
    // a new video row gets id 3 appended to the video collection URI.
    return ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[it] = row }
  }

  /**
   * Gives null for a URI never inserted, and otherwise a one-row cursor with the requested columns
   * in the requested order. A null projection throws, so callers must name their columns.
   */
  override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
    rows[uri]?.let { row -> MatrixCursor(projection).apply { addRow(projection!!.map { row.get(it) }) } }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Blocks on the shared latch before opening. With the default count of 0 it returns at once.
    gate.await()
    // getValue throws for an unknown URI. The parent folders are created here so the write can
    // succeed under an empty external storage.
    val file = File(rows.getValue(uri).getAsString(MediaColumns.DATA)).apply { parentFile!!.mkdirs() }
    // The mode string, such as w or r, is turned into the flags that open needs.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  override fun getType(uri: Uri): String? = null

  /**
   * Delete and update change nothing and report zero affected rows.
   */
  override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

  companion object {
    /** Holds each file that is opened until the test lets it go. */
    @Volatile var gate = CountDownLatch(0)
  }
}

/** SaveMediaModule, as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class SaveMediaTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var media: MediaStoreProvider

  @Before
  fun setUp() {
    // Registers a fresh provider before each test, so rows never carry over from one test to the
    // next.
    media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }

  /**
   * The options map uses the key mineType as written. deleteSourceFile is false so one source can
   * be saved several times. The cast throws if the promise resolves to null.
   */
  private fun save(file: File, type: Any?, filename: String, extension: String?, mime: String?) =
    jsCall(
        "SaveMediaModule", "saveToSharedMediaStorage", file.path, type,
        mapOf("filename" to filename, "extension" to extension, "mineType" to mime, "deleteSourceFile" to false),
      )
      .settle() as String

  /** The saved file has the source's bytes; gives its media row's collection and MIME type. */
  private fun saved(path: String, source: ByteArray): Pair<Uri, String> {
    assertArrayEquals(source, File(path).readBytes())
    // single() requires exactly one row whose DATA equals the returned path, so a second insert
    // for the same file fails here.
    val (uri, row) = media.rows.entries.single { it.value.getAsString(MediaColumns.DATA) == path }
    return Uri.parse(uri.toString().substringBeforeLast('/')) to row.getAsString(MediaColumns.MIME_TYPE)
  }

  @Test
  fun savesVideoImageAndAudioAndRejectsAnUnknownType() {
    // The type values are read from the module's exported constants, just as JS reads them.
    val types = jsConstants("SaveMediaModule")
    // 3000 bytes of a pattern that wraps every 256 values, so a truncated or shifted copy fails
    // the byte comparison.
    val bytes = ByteArray(3000) { it.toByte() }
    val source = File(app.cacheDir, "source").apply { writeBytes(bytes) }

    val video = save(source, types["VIDEO"], "clip", "mp4", null)
    // The saved name gets a (n) suffix before the extension, and the pattern accepts any number
    // there.
    assertTrue(video, video.matches(Regex(".*/DCIM/Camera/clip\\(\\d+\\)\\.mp4")))
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video/mp4", saved(video, bytes))

    // the extension comes from the MIME type; a name's separators are replaced
    val image = save(source, types["IMAGE"], "a/b", null, "image/png")
    assertTrue(image, image.matches(Regex(".*/DCIM/Camera/a_b\\(\\d+\\)\\.png")))
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/png", saved(image, bytes))

    val audio = save(source, types["AUDIO"], "song", "mp3", null)
    assertTrue(audio, audio.matches(Regex(".*/Music/Dashen/song\\(\\d+\\)\\.mp3")))
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "audio/mpeg", saved(audio, bytes))

    // a generic type with no extension takes AUDIO's default type, and the extension follows it
    val generic = save(source, types["AUDIO"], "tune", null, "application/octet-stream")
    assertTrue(generic, generic.matches(Regex(".*/Music/Dashen/tune\\(\\d+\\)\\.mp3")))
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "audio/mpeg", saved(generic, bytes))

    // A type string that is not among the exported constants must reject with the code Unknown
    // Type.
    val e = assertThrows(JSError::class.java) { save(source, "document", "doc", "txt", null) }
    assertEquals("Unknown Type", e.code)
  }

  @Test
  fun downloadsARemoteImageAndRejectsAFailedDownload() {
    // 5000 bytes, each it * 7 truncated to a byte.
    val png = ByteArray(5000) { (it * 7).toByte() }
    // The server serves /a.png with type image/png, and use closes it when the block ends.
    FileServer(mapOf("/a.png" to ("image/png" to png))).use { server ->
      val path = jsCall("SaveMediaModule", "downloadRemoteImageToMediaStorage", server.url("/a.png"), "remote").settle() as String
      // A downloaded image lands under DCIM/Camera named after the given name, with its extension
      // taken from the served PNG.
      assertTrue(path, path.matches(Regex(".*/DCIM/Camera/remote\\(\\d+\\)\\.png")))
      assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/png", saved(path, png))

      // A path the server does not serve must reject with E_UNABLE_TO_DOWNLOAD.
      val e = assertThrows(JSError::class.java) {
        jsCall("SaveMediaModule", "downloadRemoteImageToMediaStorage", server.url("/gone.png"), "gone").settle()
      }
      assertEquals("E_UNABLE_TO_DOWNLOAD", e.code)
    }
  }
}
