package com.zenratix.dashen

import android.graphics.Bitmap
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The device's media side for the players: decoders for H.264 and AAC (Robolectric's codecs: a
 * video frame passes through, an AAC frame gives 1024 silent mono samples), and a frame of
 * [clip]'s size at every millisecond of it for MediaMetadataRetriever. ExoPlayer forgets the
 * decoders it found before (its cache outlives a test).
 */
fun installMediaDevice(clip: Clip) {
  MediaCodecUtil.clearDecoderInfoCache()
  for ((name, mime) in listOf("avc" to MediaFormat.MIMETYPE_VIDEO_AVC, "aac" to MediaFormat.MIMETYPE_AUDIO_AAC)) {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
    if (name == "avc") caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName("device.$name").setIsEncoder(false).setCapabilities(caps.build()).build()
    )
    ShadowMediaCodec.addDecoder(
      "device.$name",
      ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
        if (name == "aac") output.put(ByteArray(2048)) else output.put(input)
      },
    )
  }
  val frame = Bitmap.createBitmap(clip.width, clip.height, Bitmap.Config.ARGB_8888)
  for (ms in 0..clip.durationMs) ShadowMediaMetadataRetriever.addFrame(clip.file.path, ms * 1000, frame)
}

/** A test video that ffmpeg makes: a counting pattern with a tone (H.264 + AAC in MP4). */
class Clip(val width: Int, val height: Int, val durationMs: Long, dir: File) {
  val file =
    File(dir, "clip.mp4").also {
      ffmpeg(
        "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=10:duration=${durationMs / 1000.0}",
        "-f", "lavfi", "-i", "sine=duration=${durationMs / 1000.0}",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", it.path,
      )
    }
}

fun ffmpeg(vararg args: String) {
  val process = ProcessBuilder("ffmpeg", "-y", "-v", "error", *args).redirectErrorStream(true).start()
  val out = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { out }
}

/** ffprobe's entries for [file]: "format.duration", and per stream "video.width", "audio.codec_name", … */
fun probe(file: File): Map<String, String> {
  val process =
    ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration,format_name:stream=codec_type,codec_name,width,height,r_frame_rate",
      "-of", "flat", file.path).start()
  val out = process.inputStream.bufferedReader().readText()
  process.waitFor()
  val entries = mutableMapOf<String, String>()
  val types = Regex("""streams\.stream\.(\d+)\.codec_type="(\w+)"""").findAll(out).associate { it.groupValues[1] to it.groupValues[2] }
  for (m in Regex("""(\w+)\.(?:stream\.(\d+)\.)?(\w+)="?([^"\n]*)"?""").findAll(out)) {
    val (section, index, key, value) = m.destructured
    entries[if (index.isEmpty()) "$section.$key" else "${types[index]}.$key"] = value
  }
  return entries
}

/** Runs the main looper with the clock moving (the players' threads wait on it) until [done]. */
fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(5)
  }
}
