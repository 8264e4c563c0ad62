/*
 * Finds the timestamp of the frame on screen at a given time. It checks the time and path, then
 * seeks the first video track to the sync sample at or before that time. From there it steps
 * forward while samples stay at or before the target, keeping the last one.
 */
package expo.modules.mediacore

import android.media.MediaExtractor
import android.media.MediaFormat
import expo.modules.kotlin.exception.CodedException
import java.io.File

/**
 * Resolves a requested time to the time of the video frame shown then: the last frame of the first
 * video track that starts at or before it, found from the preceding sync frame.
 */
internal object VideoFrameTiming {
  fun resolve(path: String, timeSeconds: Double): Double {
    // NaN and infinity fail isFinite, so both are rejected along with negative times.
    if (!timeSeconds.isFinite() || timeSeconds < 0.0) {
      throw CodedException("ERR_MEDIA_INVALID_TIME", "frame time must be a non-negative number", null)
    }
    val source = File(path)
    if (!path.startsWith("/") || !source.isFile) {
      throw CodedException("ERR_MEDIA_FILE_NOT_FOUND", "media file does not exist", null)
    }
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(source.absolutePath)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
      } ?: throw CodedException("ERR_MEDIA_UNSUPPORTED", "media has no video track", null)
      extractor.selectTrack(track)
      val target = (timeSeconds * 1_000_000).toLong()
      extractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      var frame = extractor.sampleTime
      while (extractor.advance()) {
        val time = extractor.sampleTime
        // Example: with a sync sample at 0 and frames 33333 µs apart, 0.1 s becomes 100000 µs.
        // Samples 0, 33333, 66666 and 99999 are kept, 133332 stops the loop, and 0.099999 is
        // returned; a time of -1 means the track ended.
        if (time < 0 || time > target) break
        frame = time
      }
      if (frame < 0) throw CodedException("ERR_MEDIA_UNSUPPORTED", "no video frame at that time", null)
      return frame / 1_000_000.0
    } catch (error: CodedException) {
      throw error
    } catch (error: Exception) {
      throw CodedException("ERR_MEDIA_PROBE_FAILED", error.message ?: error.javaClass.simpleName, error)
    } finally {
      extractor.release()
    }
  }
}
