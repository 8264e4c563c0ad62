package expo.modules.mediacore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import androidx.exifinterface.media.ExifInterface
import expo.modules.kotlin.exception.CodedException
import java.io.DataInputStream
import java.io.File
import kotlin.math.ceil

private const val MAX_DECODE_EDGE = 5_000
private const val MAX_DECODE_PIXELS = 12_800_000

private const val DISK_FULL_CODE = "ERR_IMAGE_COMPRESSION_DISK_FULL"
private const val INVALID_CODE = "ERR_IMAGE_COMPRESSION_INVALID"

internal fun conversionFailure(code: String, message: String, cause: Throwable? = null): CodedException {
  return CodedException("ERR_IMAGE_CONVERSION_$code", message, cause)
}

internal fun decode(
  file: File,
  limits: DecodeLimits?,
  forConversion: Boolean = false
): DecodedImage {
  var width = 0
  var height = 0
  var format = ""
  var animated = false

  // This callback runs on the header before any pixels are decoded, so width and height keep the
  // source size, not the target size, and a throw here stops the decode before allocation.
  val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
    width = info.size.width
    height = info.size.height
    if (width <= 0 || height <= 0) invalidImage("invalid image dimensions")
    if (forConversion) {
      format = sourceFormat(info.mimeType)
      animated = info.isAnimated || (format == "webp" && hasWebPAnimation(file))
      if (animated && format != "gif" && format != "webp") {
        throw conversionFailure("UNSUPPORTED", "unsupported animated image")
      }
    } else if (info.isAnimated) {
      invalidImage("invalid static image dimensions")
    }
    // A software bitmap keeps pixels readable by Canvas drawing and getPixels.
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
    // Null limits decode at full size; otherwise the pair from fit becomes the target size.
    val size = limits?.fit(width, height) ?: return@decodeBitmap
    if (size.first != width || size.second != height) {
      decoder.setTargetSize(size.first, size.second)
    }
  }
  try {
    if (Build.VERSION.SDK_INT >= 34) removeGainMap(bitmap)
    // The decoded bitmap is reused only when it is already ARGB_8888 sRGB; anything else is
    // redrawn into a new ARGB_8888 copy.
    val rgba =
      if (
        bitmap.config == Bitmap.Config.ARGB_8888 &&
        bitmap.colorSpace?.isSrgb == true
      ) {
        bitmap
      } else {
        val converted =
          Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        try {
          Canvas(converted).drawBitmap(bitmap, 0f, 0f, null)
        } catch (error: Throwable) {
          converted.recycle()
          throw error
        }
        converted
      }
    // Read before the source may be recycled on the next line.
    val hasAlpha = bitmap.hasAlpha()
    if (rgba !== bitmap) bitmap.recycle()
    return DecodedImage(
      width,
      height,
      rgba,
      format,
      animated,
      hasAlpha
    )
  } catch (error: Throwable) {
    bitmap.recycle()
    throw error
  }
}

private fun removeGainMap(bitmap: Bitmap) {
  if (bitmap.hasGainmap()) {
    bitmap.gainmap = null
  }
}

@Suppress("DEPRECATION")
internal fun decodeLegacy(
  file: File,
  limits: DecodeLimits?,
  forConversion: Boolean = false
): DecodedImage {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeFile(file.path, bounds)
  if (bounds.outWidth <= 0 || bounds.outHeight <= 0) invalidImage("invalid image dimensions")
  val format = if (forConversion) sourceFormat(bounds.outMimeType) else ""
  // This path cannot decode animated WebP frames.
  if (format == "webp" && hasWebPAnimation(file)) {
    throw conversionFailure("UNSUPPORTED", "animated WebP requires Android 9 or newer")
  }
  val exif = runCatching { ExifInterface(file) }.getOrNull()
  val degrees = exif?.rotationDegrees ?: 0
  val flipped = exif?.isFlipped == true
  // For 90 or 270 degrees the edges swap, so limits and the reported size use the upright
  // orientation.
  val turned = degrees == 90 || degrees == 270
  val width = if (turned) bounds.outHeight else bounds.outWidth
  val height = if (turned) bounds.outWidth else bounds.outHeight
  // Power-of-two sampling; ceil rounds up so the estimate never undercounts, e.g. 4001 / 2 gives
  // 2001.
  var sample = 1
  while (true) {
    if (
      limits == null ||
      limits.fits(
        ceil(width.toDouble() / sample).toInt(),
        ceil(height.toDouble() / sample).toInt()
      )
    ) break
    // Doubling past 2^30 would overflow Int.
    if (sample >= 1_073_741_824) invalidImage("image dimensions exceed decode limits")
    sample *= 2
  }

  val decoded = BitmapFactory.decodeFile(
    file.path,
    BitmapFactory.Options().apply {
      inSampleSize = sample
      inPreferredConfig = Bitmap.Config.ARGB_8888
      if (Build.VERSION.SDK_INT >= 26) {
        inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
      }
    }
  ) ?: invalidImage("cannot decode image")
  // Only the first frame is decoded here; GIF is flagged animated from its format alone.
  val animated = format == "gif"
  val hasAlpha = decoded.hasAlpha()
  if (degrees == 0 && !flipped) {
    return DecodedImage(
      width,
      height,
      decoded,
      format,
      animated,
      hasAlpha
    )
  }

  // The flip is applied before the rotation.
  val matrix = Matrix()
  if (flipped) matrix.postScale(-1f, 1f)
  if (degrees != 0) matrix.postRotate(degrees.toFloat())
  return try {
    val rotated = Bitmap.createBitmap(
      decoded,
      0,
      0,
      decoded.width,
      decoded.height,
      matrix,
      true
    )
    // createBitmap may return the same instance, which must stay alive.
    if (rotated !== decoded) decoded.recycle()
    DecodedImage(
      width,
      height,
      rotated,
      format,
      animated,
      hasAlpha
    )
  } catch (error: Throwable) {
    decoded.recycle()
    throw error
  }
}

internal fun containsTransparency(bitmap: Bitmap): Boolean {
  // hasAlpha only allows alpha, so rows are scanned for a pixel below 0xff; one row buffer keeps
  // memory at width ints.
  if (!bitmap.hasAlpha()) return false
  val width = bitmap.width
  val row = IntArray(width)
  for (y in 0 until bitmap.height) {
    bitmap.getPixels(row, 0, width, 0, y, width, 1)
    if (row.any { pixel -> pixel ushr 24 != 0xff }) return true
  }
  return false
}

internal fun localFile(path: String): File {
  // Relative paths and embedded NUL characters are rejected.
  if (!path.startsWith("/") || path.indexOf('\u0000') >= 0) {
    invalidImage("compression requires an absolute local file path")
  }
  return File(path)
}

internal fun invalidImage(message: String): Nothing {
  throw CodedException(INVALID_CODE, message, null)
}

internal fun diskFull(cause: Throwable? = null): CodedException {
  return CodedException(DISK_FULL_CODE, "not enough disk space", cause)
}

internal fun causedByDiskFull(err: Exception): Boolean {
  // An ENOSPC or EDQUOT anywhere in the cause chain counts as disk full.
  return generateSequence(err as Throwable) { it.cause }.any { throwable ->
    throwable is ErrnoException &&
      (
        throwable.errno == OsConstants.ENOSPC ||
          throwable.errno == OsConstants.EDQUOT
      )
  }
}

internal fun verifyOutput(file: File, width: Int, height: Int, format: String) {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeFile(file.path, bounds)
  // Re-reads only the header of the written file to confirm size, type and a static WebP.
  if (
    bounds.outWidth != width ||
    bounds.outHeight != height ||
    sourceFormat(bounds.outMimeType) != format ||
    (format == "webp" && hasWebPAnimation(file))
  ) {
    throw conversionFailure("WRITE", "encoded image does not match output format or size")
  }
}

private fun sourceFormat(mimeType: String?): String {
  return when (mimeType) {
    "image/jpeg" -> "jpeg"
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/gif" -> "gif"
    "image/heic", "image/heif" -> "heic"
    else -> throw conversionFailure("UNSUPPORTED", "unsupported image format")
  }
}

// Checks the RIFF/WEBP VP8X header for the animation flag bit.
private fun hasWebPAnimation(file: File): Boolean {
  // A shorter file cannot hold the flags byte and counts as not animated.
  if (file.length() < 21) return false
  val header = ByteArray(21)
  DataInputStream(file.inputStream()).use { it.readFully(header) }
  return String(header, 0, 4, Charsets.US_ASCII) == "RIFF" &&
    String(header, 8, 8, Charsets.US_ASCII) == "WEBPVP8X" &&
    header[20].toInt() and 0x02 != 0
}
