/*
 * Calls the MediaCore Expo module as JS would. It covers loading and writing images for
 * compression, converting and inspecting image formats, probing media, creating and removing probe
 * files, and normalizing audio with cancel and remove. Images are generated with ImageIO and
 * checked by decoding only their bounds. Media files are dummy bytes whose tracks are registered
 * with ShadowMediaExtractor, so a probe reads those formats. Errors are checked through the code
 * that rejection takes from the settled promise.
 */
package expo.modules

import android.graphics.BitmapFactory
import android.media.MediaFormat
import com.zenratix.dashen.expoModule
import com.zenratix.dashen.rejection
import com.zenratix.dashen.settle
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** MediaCore, as JS calls it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCoreTest {
  private val cache = RuntimeEnvironment.getApplication().cacheDir
  private val media = expoModule("MediaCore")

  /** A 40x30 opaque red PNG. */
  private fun png(name: String): File {
    val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 40) for (y in 0 until 30) image.setRGB(x, y, 0xFF0000)
    return File(cache, name).also { ImageIO.write(image, "png", it) }
  }

  /**
   * With inJustDecodeBounds set, decodeFile fills only outWidth, outHeight and outMimeType and
   * decodes no pixels.
   */
  private fun bounds(file: File) = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, this)
  }

  @Test
  fun loadsAndWritesACompressionImage() {
    // The loaded image reports both its size and its render size as 40x30. Being TYPE_INT_RGB, it
    // has no alpha.
    val image = media.call("loadCompressionImage", png("in.png").path, 100, 100_000).settle()!!
    assertEquals(listOf(40, 30, 40, 30, false), listOf("width", "height", "renderWidth", "renderHeight", "hasAlpha").map { media.getProperty(image, it) })

    val out = File(cache, "out.png")
    // Writing to 20x15 halves each side. Writing again to the same path is rejected, as is 80x60,
    // which exceeds the 40x30 source.
    media.callMethod(image, "write", out.path, 20, 15, 0.8, "png").settle()
    assertEquals(listOf(20, 15, "image/png"), bounds(out).run { listOf(outWidth, outHeight, outMimeType) })
    // an existing output is never overwritten, nor is the image enlarged
    assertEquals("ERR_IMAGE_COMPRESSION_INVALID", rejection { media.callMethod(image, "write", out.path, 20, 15, 0.8, "png").settle() })
    assertEquals("ERR_IMAGE_COMPRESSION_INVALID", rejection { media.callMethod(image, "write", File(cache, "big.png").path, 80, 60, 0.8, "png").settle() })
  }

  @Test
  fun convertsImageFormats() {
    val source = png("photo.png")
    val jpeg = File(cache, "photo.jpg")
    // Converting to jpeg keeps the 40x30 size.
    media.call("convertImageFormat", source.path, jpeg.path, "jpeg").settle()
    assertEquals(listOf(40, 30, "image/jpeg"), bounds(jpeg).run { listOf(outWidth, outHeight, outMimeType) })

    val preview = File(cache, "preview.png")
    // Inspection reports the source's format, size and alpha, and writes a preview file at the
    // given path.
    val info = media.call("inspectImageConversionSource", source.path, preview.path).settle() as Map<*, *>
    assertEquals(listOf("png", 40, 30, false), listOf(info["format"], info["width"], info["height"], info["hasAlpha"]))
    assertTrue(preview.isFile)
    // a translucent image is told apart from an opaque one
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", File(cache, "clear.png"))
    val clearInfo = media.call("inspectImageConversionSource", File(cache, "clear.png").path, File(cache, "clear-preview.png").path).settle() as Map<*, *>
    assertEquals(listOf(8, 8, true), listOf(clearInfo["width"], clearInfo["height"], clearInfo["hasAlpha"]))

    val webp = File(cache, "photo.webp")
    media.call("convertImageFormat", source.path, webp.path, "webp").settle()
    assertEquals(listOf(40, 30, "image/webp"), bounds(webp).run { listOf(outWidth, outHeight, outMimeType) })
    // Converting to png is rejected as unsupported, while jpeg and webp succeed.
    assertEquals("ERR_IMAGE_CONVERSION_UNSUPPORTED", rejection { media.call("convertImageFormat", source.path, File(cache, "x.png").path, "png").settle() })
  }

  private fun mediaFile(name: String): File {
    // The bytes only have to exist. The probe reads the tracks registered for this path through
    // DataSource.
    val file = File(cache, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
      // MediaFormat durations are in microseconds. Probe reports seconds, so 2_000_000 becomes
      // 2.0, and the file's duration of 2.5 equals the longer audio track.
      setLong(MediaFormat.KEY_DURATION, 2_000_000)
      // Rotation 90 and the HLG transfer come back as rotation 90, colorTransfer "hlg" and hdr
      // true.
      setInteger("rotation-degrees", 90)
      setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG)
    }
    val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2).apply {
      setLong(MediaFormat.KEY_DURATION, 2_500_000)
      setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x10)))
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), video, ByteArray(16) { 1 })
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), audio, ByteArray(32) { 7 })
    return file
  }

  @Test
  fun probesAMediaFile() {
    val probe = media.call("probe", "file://" + mediaFile("clip.mp4").path).settle() as Map<*, *>
    assertEquals(2.5, probe["duration"])
    // Streams keep track order, video at index 0 and audio at index 1. Their MIME types appear as
    // the codecs h264 and aac.
    val (video, audio) = probe["streams"] as List<*>
    assertEquals(
      mapOf("index" to 0, "type" to "video", "codec" to "h264", "duration" to 2.0, "width" to 320, "height" to 240,
        "rotation" to 90, "colorTransfer" to "hlg", "hdr" to true),
      video)
    assertEquals(mapOf("index" to 1, "type" to "audio", "codec" to "aac", "duration" to 2.5, "sampleRate" to 44_100, "channels" to 2), audio)
    // A bare relative name is an invalid path. An absolute path to a missing file is accepted as a
    // path but reports not found.
    assertEquals("ERR_MEDIA_INVALID_PATH", rejection { media.call("probe", "clip.mp4").settle() })
    assertEquals("ERR_MEDIA_FILE_NOT_FOUND", rejection { media.call("probe", File(cache, "none.mp4").path).settle() })
  }

  @Test
  fun createsAndRemovesProbeFiles() {
    // The created path lies in cache/example-media-probe. Removing it twice succeeds, but removing
    // a path outside that directory is rejected.
    val path = media.call("createProbeFile").settle() as String
    val file = File(path).apply { writeText("probe") }
    assertEquals(File(cache, "example-media-probe"), file.parentFile)
    media.call("removeProbeFile", path).settle()
    assertFalse(file.exists())
    media.call("removeProbeFile", path).settle()
    assertEquals("ERR_MEDIA_INVALID_PATH", rejection { media.call("removeProbeFile", File(cache, "clip.mp4").path).settle() })
  }

  @Test
  fun normalizesAudioWithCancelAndRemove() {
    val source = mediaFile("song.mp4").path
    // The output is named after the job id, as job1.m4a in media-normalized-audio, and removing
    // the job deletes it.
    val out = File(media.call("normalizeAudio", source, "job1").settle() as String)
    assertEquals(File(cache, "media-normalized-audio/job1.m4a"), out)
    assertTrue(out.length() > 0)
    media.call("removeNormalizedAudio", "job1").settle()
    assertFalse(out.exists())

    // a cancel that reaches the module before its queued job starts stops that job
    media.call("cancelNormalizeAudio", "job2")
    assertEquals("ERR_MEDIA_AUDIO_CANCELLED", rejection { media.call("normalizeAudio", source, "job2").settle() })
    assertFalse(File(cache, "media-normalized-audio/job2.m4a").exists())
    // An id containing a parent-directory step is rejected as an invalid path.
    assertEquals("ERR_MEDIA_INVALID_PATH", rejection { media.call("normalizeAudio", source, "../job3").settle() })
  }
}
