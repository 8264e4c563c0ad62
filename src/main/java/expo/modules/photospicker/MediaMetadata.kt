/*
 * Reads a picked item's size and duration without decoding its pixels: images through a
 * bounds-only BitmapFactory decode plus their EXIF rotation, videos through
 * MediaMetadataRetriever. Both go through oriented, which swaps width and height for a quarter
 * turn so the size matches the item as displayed.
 */
package expo.modules.photospicker

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Size of a copied item as shown (rotation applied), and a video's duration; a value that cannot
 * be read is null.
 */
internal data class MediaMetadata(val width: Int?, val height: Int?, val durationMs: Long?) {
  companion object {
    fun forImage(file: File): MediaMetadata {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(file.path, bounds)
      // A file BitmapFactory cannot read leaves the bounds at zero or below, which yields all
      // nulls rather than an exception.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return MediaMetadata(null, null, null)
      val degrees = runCatching { ExifInterface(file).rotationDegrees }.getOrDefault(0)
      return oriented(bounds.outWidth, bounds.outHeight, degrees, null)
    }

    fun forVideo(file: File): MediaMetadata {
      val retriever = MediaMetadataRetriever()
      return try {
        retriever.setDataSource(file.path)
        fun read(key: Int) = retriever.extractMetadata(key)?.toLongOrNull()
        oriented(
          read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt(),
          read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt(),
          read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0,
          read(MediaMetadataRetriever.METADATA_KEY_DURATION),
        )
      } catch (_: Exception) {
        MediaMetadata(null, null, null)
      } finally {
        runCatching { retriever.release() }
      }
    }

    /**
     * Example: a 1920 by 1080 video with rotation 90 reports 1080 by 1920; 180 or any other value
     * keeps the order.
     */
    private fun oriented(width: Int?, height: Int?, degrees: Int, durationMs: Long?) =
      if (degrees == 90 || degrees == 270) MediaMetadata(height, width, durationMs) else MediaMetadata(width, height, durationMs)
  }
}
