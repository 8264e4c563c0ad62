/*
 * Exposes a native module named MediaCore that routes JavaScript calls to audio normalization,
 * image compression, image format conversion, video frame timing and a local media probe. It also
 * hands out unique paths in a cache scratch directory and deletes them again. The audio normalizer
 * is created lazily, shared by the normalize, cancel and remove calls, and closed on destroy.
 * Access to it is synchronized, and after destruction every normalizer call throws. The probe
 * reads track formats with MediaExtractor and returns each audio or video stream as a map of
 * codec, duration and format details.
 */
package expo.modules.mediacore

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID

class MediaCoreModule : Module() {
  private companion object {
    const val BUILD_ID = "system-probe-v1"
  }

  /**
   * Stays null until the first normalizer() call and is reused for every later call.
   */
  private var audioNormalizer: AudioNormalizer? = null
  /**
   * Set once by closeNormalizer and never cleared, so a destroyed module cannot build a fresh
   * normalizer.
   */
  private var destroyed = false

  /**
   * Shares the instance lock with closeNormalizer, so creating the normalizer and closing it
   * cannot interleave. It returns the cached instance or builds one from the application context.
   */
  @Synchronized
  private fun normalizer(): AudioNormalizer {
    if (destroyed) {
      throw CodedException("ERR_MEDIA_AUDIO_CANCELLED", "media module has been destroyed", null)
    }
    audioNormalizer?.let { return it }
    val context = appContext.reactContext
      ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
    return AudioNormalizer(context.applicationContext).also { audioNormalizer = it }
  }

  /**
   * The flag is set before closing, so any call that arrives afterwards fails in normalizer()
   * instead of reviving a closed instance.
   */
  @Synchronized
  private fun closeNormalizer() {
    destroyed = true
    audioNormalizer?.close()
  }

  override fun definition() = ModuleDefinition {
    Name("MediaCore")

    Constants {
      // The value has the form "system-probe-v1:core-0.2.10:<versionName>:<versionCode>", with
      // "unknown" wherever package info is unavailable.
      mapOf("buildId" to nativeBuildId())
    }

    AsyncFunction("createProbeFile") {
      val context = appContext.reactContext
        ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
      // removeProbeFile checks paths against this same directory name, so the two must stay in
      // step.
      val directory = File(context.cacheDir, "example-media-probe")
      if (!directory.exists() && !directory.mkdirs()) {
        throw CodedException("ERR_MEDIA_PROBE_FAILED", "cannot create probe directory", null)
      }
      // Only a unique path is returned; the file itself is not created here.
      File(directory, "${UUID.randomUUID()}.mp4").absolutePath
    }

    AsyncFunction("removeProbeFile") { path: String ->
      val context = appContext.reactContext
        ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
      // Both sides are canonicalized so that ".." segments and symlinks resolve before comparing.
      // Only direct children of the scratch directory pass: ".../example-media-probe/sub/x.mp4" is
      // rejected because its parent is "sub".
      val scratch = File(context.cacheDir, "example-media-probe").canonicalFile
      val target = File(path).canonicalFile
      if (target.parentFile != scratch) {
        throw CodedException("ERR_MEDIA_INVALID_PATH", "invalid temporary probe file", null)
      }
      // A file that no longer exists counts as already removed and raises no error.
      if (target.exists() && !target.delete()) {
        throw CodedException("ERR_MEDIA_PROBE_FAILED", "cannot remove probe temporary file", null)
      }
    }

    AsyncFunction("normalizeAudio") { sourcePath: String, job: String ->
      normalizer().normalizeAudio(sourcePath, job)
    }

    // Runs synchronously, unlike the other normalizer calls. It still goes through normalizer(),
    // so it throws after destroy and creates a normalizer if none exists yet.
    Function("cancelNormalizeAudio") { job: String -> normalizer().cancel(job) }
    AsyncFunction("removeNormalizedAudio") { job: String -> normalizer().remove(job) }

    OnDestroy { closeNormalizer() }

    Class("CompressionImage", CompressionImage::class) {
      AsyncFunction("write") { 
        it: CompressionImage, 
        filePath: String, 
        width: Int, 
        height: Int, 
        quality: Double,
        format: String
      ->
        it.write(filePath, width, height, quality, format)
      }

      Property("width") { it: CompressionImage -> it.width }
      Property("height") { it: CompressionImage -> it.height }
      Property("renderWidth") { it: CompressionImage -> it.renderWidth }
      Property("renderHeight") { it: CompressionImage -> it.renderHeight }
      Property("hasAlpha") { it: CompressionImage -> it.hasAlpha }
    }

    AsyncFunction("loadCompressionImage") { sourcePath: String, maxEdge: Int, maxPixels: Int ->
      CompressionImage.load(sourcePath, maxEdge, maxPixels)
    }

    AsyncFunction("inspectImageConversionSource") { source: String, previewPath: String ->
      ImageConversionBridge.inspect(source, previewPath)
    }

    AsyncFunction("convertImageFormat") { source: String, target: String, format: String ->
      ImageConversionBridge.convert(source, target, format)
    }

    AsyncFunction("probe") { path: String ->
      probe(path)
    }

    AsyncFunction("resolveVideoFrameTime") { path: String, timeSeconds: Double ->
      VideoFrameTiming.resolve(path, timeSeconds)
    }
  }

  private fun nativeBuildId(): String {
    val context = appContext.reactContext ?: return "$BUILD_ID:core-0.2.10:unknown:unknown"
    return try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // longVersionCode exists from API 28 onward; older devices fall back to the deprecated int
      // field.
      val versionCode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageInfo.longVersionCode
        } else {
          @Suppress("DEPRECATION")
          packageInfo.versionCode.toLong()
        }
      "$BUILD_ID:core-0.2.10:${packageInfo.versionName ?: "unknown"}:$versionCode"
    } catch (_: Exception) {
      "$BUILD_ID:core-0.2.10:unknown:unknown"
    }
  }

  private fun probe(path: String): Map<String, Any?> {
    val uri = Uri.parse(path)
    if (uri.scheme != null && uri.scheme != "file") {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
    }
    var localPath = path
    if (uri.scheme == null && !path.startsWith("/")) {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
    }
    if (uri.scheme == "file") {
      val authority = uri.authority
      if ((authority != null && authority.isNotEmpty() && authority != "localhost") ||
        uri.query != null || uri.fragment != null) {
        throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
      }
      // Uri.getPath returns the decoded path, so percent escapes are resolved before the file
      // lookup.
      localPath = uri.path ?: ""
    }
    val source = File(localPath)
    if (!source.exists()) {
      throw CodedException("ERR_MEDIA_FILE_NOT_FOUND", "media file does not exist", null)
    }
    // Directories and zero-length files are rejected before MediaExtractor opens them.
    if (!source.isFile || source.length() <= 0L) {
      throw CodedException("ERR_MEDIA_INVALID_FILE", "media file is empty or not regular", null)
    }

    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(source.absolutePath)
      // The 64-track limit bounds the loop below.
      if (extractor.getTrackCount() > 64) {
        throw CodedException("ERR_MEDIA_INVALID_FILE", "media has too many tracks", null)
      }
      var duration = 0L
      val streams = mutableListOf<Map<String, Any?>>()
      for (index in 0 until extractor.getTrackCount()) {
        val format = extractor.getTrackFormat(index)
        // Tracks with no MIME type, or with a type other than audio or video, are skipped. The
        // streams that remain keep their original extractor index.
        val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
        val type =
          when {
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            else -> continue
          }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          // The overall duration is the longest track duration in microseconds. It is converted to
          // seconds at the end, so 5_500_000 becomes 5.5.
          duration = maxOf(duration, format.getLong(MediaFormat.KEY_DURATION))
        }
        val stream = mutableMapOf<String, Any?>(
          "index" to index,
          "type" to type,
          "codec" to codec(mime, format)
        )
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          format.getLong(MediaFormat.KEY_DURATION).takeIf { it > 0L }?.let {
            stream["duration"] = it.toDouble() / 1_000_000.0
          }
        }
        if (type == "video") {
          stream["width"] = format.number(MediaFormat.KEY_WIDTH)
          stream["height"] = format.number(MediaFormat.KEY_HEIGHT)
          // A missing rotation key is reported as 0 instead of null.
          stream["rotation"] = format.number("rotation-degrees") ?: 0
          if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // A finite, positive rate is required, so a zero or NaN rate leaves frameRate absent.
            val rate = format.frameRate()
            if (rate.isFinite() && rate > 0) stream["frameRate"] = rate
          }
          stream.putAll(AndroidVideoColorMetadata.read(mime, format))
        } else {
          stream["sampleRate"] = format.number(MediaFormat.KEY_SAMPLE_RATE)
          stream["channels"] = format.number(MediaFormat.KEY_CHANNEL_COUNT)
          // Only the xhe-aac codec name gets an explicit profile label.
          if (stream["codec"] == "xhe-aac") stream["profile"] = "xHE-AAC"
        }
        streams.add(stream)
      }
      // A file containing only other kinds of tracks ends here with an unsupported error instead
      // of an empty result.
      if (streams.isEmpty()) {
        throw CodedException("ERR_MEDIA_UNSUPPORTED", "system parser found no audio or video tracks", null)
      }
      return mapOf(
        "duration" to if (duration > 0L) duration.toDouble() / 1_000_000.0 else null,
        "streams" to streams,
        "engine" to "android-media-extractor",
        "buildId" to BUILD_ID
      )
    } catch (error: CodedException) {
      // Coded errors are rethrown unchanged so their codes survive. Any other exception is wrapped
      // as ERR_MEDIA_PROBE_FAILED with the original as its cause.
      throw error
    } catch (error: Exception) {
      throw CodedException("ERR_MEDIA_PROBE_FAILED", error.message ?: error.javaClass.simpleName, error)
    } finally {
      // Runs on every path, including the early throws inside the try.
      extractor.release()
    }
  }

  /**
   * A missing key yields null, which becomes a null entry in the stream map rather than an error.
   */
  private fun MediaFormat.number(key: String): Int? =
    if (containsKey(key)) getInteger(key) else null

  private fun MediaFormat.frameRate(): Double =
    try {
      getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
    } catch (_: ClassCastException) {
      getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
    }

  /**
   * Prefers the "aac-profile" key; otherwise it reads the object type from the top 5 bits of
   * csd-0. The buffer is duplicated so the format's own position is not advanced. With first byte
   * 0x12, 0x12 shr 3 gives 2. With 0xF9 followed by 0x40, the result is 32 + ((1 shl 3) or 2) =
   * 42.
   */
  private fun MediaFormat.aacObjectType(): Int? {
    number("aac-profile")?.let { return it }
    val codecConfig = getByteBuffer("csd-0")?.duplicate() ?: return null
    if (!codecConfig.hasRemaining()) return null
    val first = codecConfig.get().toInt() and 0xFF
    val type = first shr 3
    if (type != 31) return type
    // Object type 31 escapes to a 6-bit extended type spread over the next byte.
    if (!codecConfig.hasRemaining()) return null
    val second = codecConfig.get().toInt() and 0xFF
    return 32 + (((first and 0x07) shl 3) or (second shr 5))
  }

  /**
   * Known MIME types map to short names, and AAC is subdivided by object type. Anything else falls
   * back to the subtype, so "video/mp4v-es" gives "mp4v-es".
   */
  private fun codec(mime: String, format: MediaFormat): String = when (mime) {
    MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
    MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc"
    MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1"
    MediaFormat.MIMETYPE_VIDEO_VP8 -> "vp8"
    MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9"
    MediaFormat.MIMETYPE_AUDIO_AAC -> when (format.aacObjectType()) {
      2 -> "aac"
      5 -> "he-aac"
      29 -> "he-aac-v2"
      42 -> "xhe-aac"
      else -> "aac-unknown"
    }
    MediaFormat.MIMETYPE_AUDIO_AC3 -> "ac3"
    MediaFormat.MIMETYPE_AUDIO_EAC3 -> "eac3"
    MediaFormat.MIMETYPE_AUDIO_FLAC -> "flac"
    MediaFormat.MIMETYPE_AUDIO_MPEG -> "mp3"
    MediaFormat.MIMETYPE_AUDIO_OPUS -> "opus"
    MediaFormat.MIMETYPE_AUDIO_VORBIS -> "vorbis"
    MediaFormat.MIMETYPE_AUDIO_RAW -> "pcm"
    else -> mime.substringAfter('/')
  }
}
