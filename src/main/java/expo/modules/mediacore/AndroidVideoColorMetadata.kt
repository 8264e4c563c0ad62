package expo.modules.mediacore

import android.media.MediaFormat

/**
 * The colour description of a video track as the probe reports it: primaries, transfer, range and
 * whether the track is HDR (PQ or HLG transfer, or Dolby Vision). Keys the container leaves out are
 * left out.
 */
internal object AndroidVideoColorMetadata {
  fun read(mime: String, format: MediaFormat): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val standard = format.int(MediaFormat.KEY_COLOR_STANDARD)
    val transfer = format.int(MediaFormat.KEY_COLOR_TRANSFER)
    val range = format.int(MediaFormat.KEY_COLOR_RANGE)
    standard?.let {
      out["colorPrimaries"] = when (it) {
        MediaFormat.COLOR_STANDARD_BT709 -> "bt709"
        MediaFormat.COLOR_STANDARD_BT601_PAL, MediaFormat.COLOR_STANDARD_BT601_NTSC -> "bt601"
        MediaFormat.COLOR_STANDARD_BT2020 -> "bt2020"
        else -> "unknown"
      }
    }
    transfer?.let {
      out["colorTransfer"] = when (it) {
        MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> "sdr"
        MediaFormat.COLOR_TRANSFER_LINEAR -> "linear"
        MediaFormat.COLOR_TRANSFER_ST2084 -> "pq"
        MediaFormat.COLOR_TRANSFER_HLG -> "hlg"
        else -> "unknown"
      }
    }
    range?.let {
      out["colorRange"] = when (it) {
        MediaFormat.COLOR_RANGE_FULL -> "full"
        MediaFormat.COLOR_RANGE_LIMITED -> "limited"
        else -> "unknown"
      }
    }
    out["hdr"] = mime == MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION ||
      transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG
    return out
  }

  private fun MediaFormat.int(key: String): Int? = if (containsKey(key)) getInteger(key) else null
}
