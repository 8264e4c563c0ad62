/*
 * Decodes local image files into sRGB ARGB_8888 bitmaps within size limits and re-encodes them as
 * PNG, JPEG or WebP, either through a reusable shared object for compression or in one pass for
 * format conversion. load decodes once and hands the bitmap to a CompressionImage; write can then
 * encode scaled copies repeatedly, while a lock with writing and released flags keeps the bitmap
 * alive until a running write ends. inspectConversion and convert go through withConversionSource,
 * which recycles the bitmap after its block and reports errors under ERR_IMAGE_CONVERSION_ codes.
 * From API 28 decoding uses ImageDecoder; below that it uses BitmapFactory with manual EXIF
 * orientation and power-of-two sampling.
 */
package expo.modules.mediacore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import androidx.exifinterface.media.ExifInterface
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.sharedobjects.SharedObject
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * width and height are the source size read from the header, while renderWidth and renderHeight
 * are the decoded bitmap, which is smaller when decoding was sampled to fit limits.
 */
internal class CompressionImage private constructor(
  val width: Int,
  val height: Int,
  source: Bitmap,
  val hasAlpha: Boolean,
) : SharedObject() {
  /**
   * Guards bitmap, writing and released together, so a release and a write can never both act on
   * the bitmap.
   */
  private val lock = Any()
  val renderWidth = source.width
  val renderHeight = source.height
  private var bitmap: Bitmap? = source
  /**
   * Only one writeOutput may use the bitmap at a time; a second concurrent call is rejected rather
   * than queued.
   */
  private var writing = false
  private var released = false

  /**
   * Reports the bitmap's byte size to the runtime, and 0 once it has been recycled.
   */
  override fun getAdditionalMemoryPressure(): Int =
    synchronized(lock) { bitmap?.allocationByteCount ?: 0 }

  /**
   * If a write is running, recycleIfReleased does nothing here and the recycle happens in that
   * write's finally block instead.
   */
  override fun sharedObjectDidRelease() {
    synchronized(lock) {
      released = true
      recycleIfReleased()
    }
  }

  /**
   * JPEG output of an image with real transparency is refused here, so the white flattening branch
   * in writeOutput is reached only through conversions.
   */
  fun write(path: String, width: Int, height: Int, quality: Double, format: String) {
    val destination = localFile(path)
    if (format == "jpeg" && hasAlpha) invalidImage("transparent images require PNG or WebP output")
    writeOutput(destination, width, height, quality, format, verifyOutput = false)
  }

  /**
   * Conversions always encode at the full rendered size with quality 0.92, which becomes 92, and
   * read the result back to verify it.
   */
  private fun writeConversion(path: String, format: String) {
    try {
      writeOutput(
        destination = localFile(path),
        width = renderWidth,
        height = renderHeight,
        quality = 0.92,
        format = format,
        verifyOutput = true,
      )
    } catch (exception: CodedException) {
      // A disk-full compression error becomes ERR_IMAGE_CONVERSION_DISK_FULL; every other coded
      // error, including a verification mismatch, is rewrapped as WRITE with the original as
      // cause.
      when (exception.code) {
        "ERR_IMAGE_COMPRESSION_DISK_FULL" ->
          throw conversionFailure("DISK_FULL", "not enough disk space", exception)
        else -> throw conversionFailure("WRITE", "cannot write image", exception)
      }
    }
  }

  private fun writeOutput(
    destination: File,
    width: Int,
    height: Int,
    quality: Double,
    format: String,
    verifyOutput: Boolean,
  ) {
    val compressFormat = when (format) {
      "png" -> Bitmap.CompressFormat.PNG
      "jpeg" -> Bitmap.CompressFormat.JPEG
      "webp" -> if (Build.VERSION.SDK_INT >= 30) {
        // On API 30 and newer, transparent images use lossless WebP so the alpha stays exact, and
        // opaque ones use lossy WebP.
        if (hasAlpha) Bitmap.CompressFormat.WEBP_LOSSLESS else Bitmap.CompressFormat.WEBP_LOSSY
      } else {
        @Suppress("DEPRECATION")
        Bitmap.CompressFormat.WEBP
      }
      else -> invalidImage("unsupported compression output format")
    }
    // Output may only shrink: for a 1600x1200 render, a width of 2000 or 0 is rejected, as is a
    // quality outside 0.0 to 1.0.
    if (width !in 1..renderWidth || height !in 1..renderHeight || quality !in 0.0..1.0) {
      invalidImage("invalid compression output parameters")
    }
    // Claims the bitmap under the lock; writing stays true until the finally block, so a release
    // meanwhile cannot recycle it.
    val source = synchronized(lock) {
      if (released || writing) invalidImage("compression image is unavailable")
      if (bitmap == null) invalidImage("compression image is unavailable")
      writing = true
      bitmap!!
    }
    // Only bitmaps created in this call are tracked, so cleanup never recycles the shared source.
    var scaled: Bitmap? = null
    var rendered: Bitmap? = null
    var failure: Throwable? = null
    // Set only after createNewFile succeeds, so a file that already existed at the destination is
    // never deleted on failure.
    var outputCreated = false
    try {
      if (!destination.createNewFile()) {
        invalidImage("compression output already exists")
      }
      outputCreated = true
      val output = if (format == "jpeg" && hasAlpha) {
        // JPEG has no alpha channel, so flatten onto an opaque white background.
        val backed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        backed.eraseColor(Color.WHITE)
        backed.setHasAlpha(false)
        Canvas(backed).drawBitmap(source, 0f, 0f, null)
        rendered = backed
        backed
      } else {
        val resized = Bitmap.createScaledBitmap(source, width, height, true)
        // createScaledBitmap can return the source itself when the size is unchanged; the identity
        // check keeps it from being recycled.
        if (resized !== source) scaled = resized
        resized
      }
      // Quality 0.5 becomes 50; on WebP below API 30, 1.0 becomes 99 instead of 100, which keeps
      // the legacy WEBP format from switching to lossless mode.
      val encodedQuality = (quality * 100).roundToInt().let { raw ->
        if (format == "webp" && Build.VERSION.SDK_INT < 30) raw.coerceAtMost(99) else raw
      }
      FileOutputStream(destination).use { file ->
        if (!output.compress(compressFormat, encodedQuality, file)) {
          // A failed encode while the parent directory has no usable space is reported as disk
          // full; any other encode failure counts as invalid.
          if (destination.parentFile?.usableSpace == 0L) throw diskFull()
          invalidImage("cannot encode compression output")
        }
      }
      // A zero-length file counts as failure even when compress reported success.
      if (destination.length() == 0L) invalidImage("compression output is empty")
      if (verifyOutput) verifyOutput(destination, width, height, format)
    } catch (exception: CodedException) {
      failure = exception
    } catch (exception: Exception) {
      failure = if (exception.causedByDiskFull() || exception is IOException &&
        destination.parentFile?.let { it.isDirectory && it.usableSpace == 0L } == true
      ) {
        diskFull(exception)
      } else {
        CodedException("ERR_IMAGE_COMPRESSION_INVALID", "cannot write compression output", exception)
      }
    } catch (exception: OutOfMemoryError) {
      failure = CodedException(
        "ERR_IMAGE_COMPRESSION_INVALID",
        "not enough memory for compression output",
        exception,
      )
    } catch (exception: Throwable) {
      // Any other Throwable is kept unchanged and thrown only after cleanup.
      failure = exception
    } finally {
      scaled?.recycle()
      rendered?.recycle()
      if (failure != null && outputCreated) destination.delete()
      synchronized(lock) {
        writing = false
        recycleIfReleased()
      }
    }
    failure?.let { throw it }
  }

  /**
   * Callers must hold lock.
   */
  private fun recycleIfReleased() {
    if (released && !writing) {
      bitmap?.recycle()
      bitmap = null
    }
  }

  companion object {
    fun inspectConversion(path: String, previewPath: String): Map<String, Any> =
      withConversionSource(path, DecodeLimits(edge = 1600, pixels = 1_600_000)) { source, image ->
        image.writeConversion(previewPath, "png")
        // A sampled preview may drop transparent pixels, so in that case hasAlpha also accepts
        // source.mayHaveAlpha.
        val sampled = image.renderWidth < image.width || image.renderHeight < image.height
        mapOf(
          "format" to source.format,
          "width" to image.width,
          "height" to image.height,
          "hasAlpha" to (image.hasAlpha || sampled && source.mayHaveAlpha),
          "isAnimated" to source.isAnimated,
          "canKeepOriginalSize" to true,
          "canEncodeHEIC" to false,
        )
      }

    fun convert(path: String, outputPath: String, format: String) {
      if (format !in setOf("jpeg", "png", "webp")) {
        throw conversionFailure("UNSUPPORTED", "unsupported output format")
      }
      withConversionSource(path, limits = null) { source, image ->
        if (format == source.format && !source.isAnimated) {
          throw conversionFailure("UNSUPPORTED", "output format already matches the source")
        }
        // The decode has no limits, so any difference between rendered and header size is refused
        // rather than written smaller.
        if (image.renderWidth != image.width || image.renderHeight != image.height) {
          throw conversionFailure("TOO_LARGE", "cannot preserve original image dimensions")
        }
        image.writeConversion(outputPath, format)
      }
    }

    /**
     * The decoded bitmap is recycled after block returns or throws, so block must not keep image
     * or its bitmap.
     */
    private fun <T> withConversionSource(
      path: String,
      limits: DecodeLimits?,
      block: (DecodedImage, CompressionImage) -> T,
    ): T {
      val source = try {
        val file = localFile(path)
        if (!file.isFile || file.length() <= 0) invalidImage("image source is empty or missing")
        if (Build.VERSION.SDK_INT >= 28) {
          decode(file, limits, forConversion = true)
        } else {
          decodeLegacy(file, limits, forConversion = true)
        }
      } catch (exception: CodedException) {
        // Errors that already carry a conversion code, such as UNSUPPORTED from sourceFormat, pass
        // through; the rest become INVALID.
        if (exception.code.startsWith("ERR_IMAGE_CONVERSION_")) throw exception
        throw conversionFailure("INVALID", "cannot decode image", exception)
      } catch (exception: Exception) {
        throw conversionFailure("INVALID", "cannot decode image", exception)
      } catch (exception: OutOfMemoryError) {
        throw conversionFailure("INVALID", "not enough memory to decode image", exception)
      }
      try {
        return block(source, CompressionImage(source.width, source.height, source.bitmap, containsTransparency(source.bitmap)))
      } catch (exception: OutOfMemoryError) {
        throw conversionFailure("INVALID", "not enough memory to process image", exception)
      } finally {
        source.bitmap.recycle()
      }
    }

    /**
     * On success, the returned CompressionImage owns the bitmap and recycles it through
     * sharedObjectDidRelease.
     */
    fun load(path: String, maxEdge: Int, maxPixels: Int): CompressionImage {
      val file = localFile(path)
      if (!file.isFile || file.length() <= 0) invalidImage("compression source is empty or missing")
      if (maxEdge <= 0 || maxPixels <= 0) invalidImage("invalid compression decode limits")
      // Caller limits are capped: maxEdge 8000 becomes 5000 and maxPixels 20,000,000 becomes
      // 12,800,000, while smaller values stay.
      val limits = DecodeLimits(
        edge = maxEdge.coerceAtMost(5000),
        pixels = maxPixels.coerceAtMost(12_800_000),
      )
      return try {
        val source = if (Build.VERSION.SDK_INT >= 28) {
          decode(file, limits, forConversion = false)
        } else {
          decodeLegacy(file, limits, forConversion = false)
        }
        try {
          CompressionImage(source.width, source.height, source.bitmap, containsTransparency(source.bitmap))
        } catch (exception: Throwable) {
          source.bitmap.recycle()
          throw exception
        }
      } catch (exception: CodedException) {
        throw exception
      } catch (exception: Exception) {
        throw CodedException("ERR_IMAGE_COMPRESSION_INVALID", "cannot decode compression source", exception)
      } catch (exception: OutOfMemoryError) {
        throw CodedException("ERR_IMAGE_COMPRESSION_INVALID", "not enough memory to decode compression source", exception)
      }
    }
  }
}
private const val MAX_DECODE_EDGE = 5_000
private const val MAX_DECODE_PIXELS = 12_800_000

private const val DISK_FULL_CODE = "ERR_IMAGE_COMPRESSION_DISK_FULL"
private const val INVALID_CODE = "ERR_IMAGE_COMPRESSION_INVALID"

/**
 * For example, code "TOO_LARGE" yields "ERR_IMAGE_CONVERSION_TOO_LARGE".
 */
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

  // The listener runs on the header before pixels are decoded, so width and height hold the header
  // size, not the decoded size.
  val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
    width = info.size.width
    height = info.size.height
    if (width <= 0 || height <= 0) invalidImage("invalid image dimensions")
    if (forConversion) {
      format = sourceFormat(info.mimeType)
      animated = info.isAnimated || (format == "webp" && hasWebPAnimation(file))
      // For conversion, animation is accepted only in GIF and WebP; for compression, any animated
      // source is rejected.
      if (animated && format != "gif" && format != "webp") {
        throw conversionFailure("UNSUPPORTED", "unsupported animated image")
      }
    } else if (info.isAnimated) {
      invalidImage("invalid static image dimensions")
    }
    // A software allocation keeps pixels readable by getPixels in containsTransparency and
    // drawable onto software canvases.
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
    // Without limits the listener returns here and the image decodes at full size.
    val size = limits?.fit(width, height) ?: return@decodeBitmap
    if (size.first != width || size.second != height) {
      decoder.setTargetSize(size.first, size.second)
    }
  }
  try {
    if (Build.VERSION.SDK_INT >= 34) removeGainMap(bitmap)
    // Bitmaps that are not already ARGB_8888 in sRGB are redrawn onto a new ARGB_8888 bitmap.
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
    // Alpha is read from the decoded bitmap before it may be recycled on the next line.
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
  // The bounds pass reads only the header and allocates no pixels.
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeFile(file.path, bounds)
  if (bounds.outWidth <= 0 || bounds.outHeight <= 0) invalidImage("invalid image dimensions")
  val format = if (forConversion) sourceFormat(bounds.outMimeType) else ""
  if (format == "webp" && hasWebPAnimation(file)) {
    throw conversionFailure("UNSUPPORTED", "animated WebP requires Android 9 or newer")
  }
  // An unreadable EXIF block is treated as no rotation and no flip.
  val exif = runCatching { ExifInterface(file) }.getOrNull()
  val degrees = exif?.rotationDegrees ?: 0
  val flipped = exif?.isFlipped == true
  // For 90 or 270 degrees, width and height swap so the limits apply to the upright size.
  val turned = degrees == 90 || degrees == 270
  val width = if (turned) bounds.outHeight else bounds.outWidth
  val height = if (turned) bounds.outWidth else bounds.outHeight
  // The sample doubles until the ceiling-divided size fits: a 4001x3000 image at sample 2 is
  // checked as 2001x1500.
  var sample = 1
  while (true) {
    if (
      limits == null ||
      limits.fits(
        ceil(width.toDouble() / sample).toInt(),
        ceil(height.toDouble() / sample).toInt()
      )
    ) break
    // Doubling beyond this value would overflow Int.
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
  // On this path every GIF counts as animated, without counting frames.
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

  val matrix = Matrix()
  // postScale then postRotate mirrors the image before turning it.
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
    // createBitmap can return the input itself, so the input is recycled only when a new bitmap
    // was made.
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

/**
 * Scans row by row with one reused buffer and returns true at the first pixel that is not fully
 * opaque; a bitmap flagged with alpha but fully opaque returns false.
 */
internal fun containsTransparency(bitmap: Bitmap): Boolean {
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
  // Accepts only paths that start with '/' and contain no NUL character; an empty path fails the
  // first test.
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

/**
 * Walks the cause chain from this exception until a cause is null.
 */
internal fun Exception.causedByDiskFull(): Boolean {
  return generateSequence(this as Throwable) { it.cause }.any { throwable ->
    throwable is ErrnoException &&
      (
        throwable.errno == OsConstants.ENOSPC ||
          throwable.errno == OsConstants.EDQUOT
      )
  }
}

/**
 * A bounds-only decode checks that the written file has the expected size and MIME type, and, for
 * WebP, that it carries no animation flag.
 */
internal fun verifyOutput(file: File, width: Int, height: Int, format: String) {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeFile(file.path, bounds)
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
  // A null or unlisted MIME type throws an UNSUPPORTED conversion error, which also stops decode
  // and decodeLegacy when called for conversion.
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
  // Files shorter than the 21-byte header return false without being read.
  if (file.length() < 21) return false
  val header = ByteArray(21)
  DataInputStream(file.inputStream()).use { it.readFully(header) }
  // Bytes 8 to 15 must read "WEBPVP8X", so only files whose first chunk is VP8X can report
  // animation.
  return String(header, 0, 4, Charsets.US_ASCII) == "RIFF" &&
    String(header, 8, 8, Charsets.US_ASCII) == "WEBPVP8X" &&
    header[20].toInt() and 0x02 != 0
}
