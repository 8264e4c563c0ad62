package expo.modules.mediacore

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Normalizes a media file's audio for later steps: the first audio track is copied, sample by
 * sample and without re-encoding, into an audio-only file (AAC in MPEG-4, Opus or Vorbis in WebM)
 * named after the job in the cache. A job can be cancelled, also before it starts, and its output
 * removed.
 */
internal class AudioNormalizer(private val context: Context) {
  private val cancelled = ConcurrentHashMap.newKeySet<String>()
  private val running = ConcurrentHashMap.newKeySet<String>()
  private val outputs = ConcurrentHashMap<String, File>()

  fun normalizeAudio(sourcePath: String, job: String): String {
    if (job.isBlank() || File(job).name != job || job == "..") {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "invalid audio job", null)
    }
    val source = File(sourcePath)
    if (!sourcePath.startsWith("/") || !source.isFile) {
      throw CodedException("ERR_MEDIA_FILE_NOT_FOUND", "media file does not exist", null)
    }
    running += job
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    var output: File? = null
    try {
      checkCancelled(job)
      extractor.setDataSource(source.absolutePath)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw CodedException("ERR_MEDIA_UNSUPPORTED", "media has no audio track", null)
      val format = extractor.getTrackFormat(track)
      val (container, extension) = when (format.getString(MediaFormat.KEY_MIME)) {
        MediaFormat.MIMETYPE_AUDIO_AAC -> MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 to "m4a"
        MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_VORBIS ->
          MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM to "webm"
        else -> throw CodedException("ERR_MEDIA_UNSUPPORTED", "audio codec cannot be normalized", null)
      }
      val directory = File(context.cacheDir, "media-normalized-audio").apply { mkdirs() }
      output = File(directory, "$job.$extension").also { outputs[job] = it }
      val writer = MediaMuxer(output.path, container).also { muxer = it }
      val outTrack = writer.addTrack(format)
      writer.start()
      extractor.selectTrack(track)
      val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
      val buffer = ByteBuffer.allocate(size.coerceAtLeast(256 * 1024))
      val info = MediaCodec.BufferInfo()
      while (true) {
        checkCancelled(job)
        val read = extractor.readSampleData(buffer, 0)
        if (read < 0) break
        val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        info.set(0, read, extractor.sampleTime.coerceAtLeast(0), flags)
        writer.writeSampleData(outTrack, buffer, info)
        extractor.advance()
      }
      writer.stop()
      return output.absolutePath
    } catch (error: Exception) {
      output?.let { outputs.remove(job, it); it.delete() }
      if (error is CodedException) throw error
      throw CodedException("ERR_MEDIA_AUDIO_FAILED", error.message ?: error.javaClass.simpleName, error)
    } finally {
      extractor.release()
      runCatching { muxer?.release() }
      running -= job
      cancelled -= job
    }
  }

  /** Cancels [job], running or still queued; a cancelled job removes its partial output. */
  fun cancel(job: String) {
    cancelled += job
  }

  /** Deletes the output of [job]; a job without output is left as it is. */
  fun remove(job: String) {
    outputs.remove(job)?.delete()
  }

  /** Cancels every running job. */
  fun close() {
    cancelled.addAll(running)
  }

  private fun checkCancelled(job: String) {
    if (job in cancelled) throw CodedException("ERR_MEDIA_AUDIO_CANCELLED", "audio normalization cancelled", null)
  }
}
