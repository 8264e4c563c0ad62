package expo.modules.mediacore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.sharedobjects.SharedObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

internal class CompressionImage private constructor(
  val width: Int,
  val height: Int,
  source: Bitmap,
  val hasAlpha: Boolean,
) : SharedObject() {
  private val lock = Any()
  val renderWidth = source.width
  val renderHeight = source.height
  private var bitmap: Bitmap? = source
  private var writing = false
  private var released = false

  override fun getAdditionalMemoryPressure(): Int =
    synchronized(lock) { bitmap?.allocationByteCount ?: 0 }

  override fun sharedObjectDidRelease() {
    synchronized(lock) {
      released = true
      recycleIfReleased()
    }
  }

  fun write(path: String, width: Int, height: Int, quality: Double, format: String) {
    val destination = localFile(path)
    if (format == "jpeg" && hasAlpha) invalidImage("transparent images require PNG or WebP output")
    writeOutput(destination, width, height, quality, format, verifyOutput = false)
  }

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
        if (hasAlpha) Bitmap.CompressFormat.WEBP_LOSSLESS else Bitmap.CompressFormat.WEBP_LOSSY
      } else {
        @Suppress("DEPRECATION")
        Bitmap.CompressFormat.WEBP
      }
      else -> invalidImage("unsupported compression output format")
    }
    if (width !in 1..renderWidth || height !in 1..renderHeight || quality !in 0.0..1.0) {
      invalidImage("invalid compression output parameters")
    }
    // Only one write may run at a time, and none after release. The bitmap stays alive while
    // `writing` is true, so recycling waits until the write ends.
    val source = synchronized(lock) {
      if (released || writing) invalidImage("compression image is unavailable")
      if (bitmap == null) invalidImage("compression image is unavailable")
      writing = true
      bitmap!!
    }
    var scaled: Bitmap? = null
    var rendered: Bitmap? = null
    var failure: Throwable? = null
    var outputCreated = false
    try {
      // `createNewFile` refuses an existing path. `outputCreated` is set only after it succeeds,
      // so a failure never deletes a file this call did not create.
      if (!destination.createNewFile()) {
        invalidImage("compression output already exists")
      }
      outputCreated = true
      val output = if (format == "jpeg" && hasAlpha) {
        // JPEG has no alpha channel, so flatten onto an opaque white background.
        val backed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        backed.eraseColor(Color.WHITE)
        backed.setHasAlpha(false)
        // This path is reached only from `writeConversion`, because `write` rejects JPEG with
        // alpha. It always renders at full render size, so drawing unscaled at 0,0 fills the
        // bitmap.
        Canvas(backed).drawBitmap(source, 0f, 0f, null)
        rendered = backed
        backed
      } else {
        val resized = Bitmap.createScaledBitmap(source, width, height, true)
        // `createScaledBitmap` may return the source itself when the size already matches. Only a
        // distinct copy is tracked for recycling, so the shared bitmap survives.
        if (resized !== source) scaled = resized
        resized
      }
      // For example, quality 0.92 becomes 92. Before API 30, the legacy WEBP format turns quality
      // 100 into lossless output, so the value is capped at 99 to keep it lossy.
      val encodedQuality = (quality * 100).roundToInt().let { raw ->
        if (format == "webp" && Build.VERSION.SDK_INT < 30) raw.coerceAtMost(99) else raw
      }
      FileOutputStream(destination).use { file ->
        if (!output.compress(compressFormat, encodedQuality, file)) {
          // When free space is zero, a failed encode is reported as disk full instead of an
          // encoding error.
          if (destination.parentFile?.usableSpace == 0L) throw diskFull()
          invalidImage("cannot encode compression output")
        }
      }
      if (destination.length() == 0L) invalidImage("compression output is empty")
      if (verifyOutput) verifyOutput(destination, width, height, format)
    } catch (exception: CodedException) {
      failure = exception
    } catch (exception: Exception) {
      // This reads as `causedByDiskFull() || (IOException && parent has no free space)`.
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
      // Any other throwable is kept and rethrown unchanged once cleanup has run.
      failure = exception
    } finally {
      scaled?.recycle()
      rendered?.recycle()
      if (failure != null && outputCreated) destination.delete()
      // If release happened during the write, the bitmap is recycled here, after `writing` is
      // cleared.
      synchronized(lock) {
        writing = false
        recycleIfReleased()
      }
    }
    // The throw is delayed until after `finally`, so temporaries, the partial file and the lock
    // state are always cleaned up first.
    failure?.let { throw it }
  }

  private fun recycleIfReleased() {
    if (released && !writing) {
      bitmap?.recycle()
      bitmap = null
    }
  }

  companion object {
    fun inspectConversion(path: String, previewPath: String): Map<String, Any> =
      withConversionSource(path, DecodeLimits(maxLongEdge = 1600, maxPixels = 1_600_000)) { source, image ->
        image.writeConversion(previewPath, "png")
        // A downsampled decode was scanned for transparency at reduced size, so the source's own
        // alpha flag is used as well.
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
        // Even without limits, decoding may return a smaller bitmap. A conversion must keep the
        // original dimensions.
        if (image.renderWidth != image.width || image.renderHeight != image.height) {
          throw conversionFailure("TOO_LARGE", "cannot preserve original image dimensions")
        }
        image.writeConversion(outputPath, format)
      }
    }

    private fun <T> withConversionSource(
      path: String,
      limits: DecodeLimits?,
      block: (DecodedImage, CompressionImage) -> T,
    ): T {
      val source = try {
        val file = localFile(path)
        if (!file.isFile || file.length() <= 0) invalidImage("image source is empty or missing")
        if (Build.VERSION.SDK_INT >= 28) {
          decode(file, limits, preserveAnimation = true)
        } else {
          decodeLegacy(file, limits, preserveAnimation = true)
        }
      } catch (exception: CodedException) {
        // Conversion codes pass through unchanged, and every other decode failure becomes
        // `INVALID`.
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
        // The image never outlives `block`, so the bitmap is recycled directly and not left to
        // release.
        source.bitmap.recycle()
      }
    }

    fun load(path: String, maxEdge: Int, maxPixels: Int): CompressionImage {
      val file = localFile(path)
      if (!file.isFile || file.length() <= 0) invalidImage("compression source is empty or missing")
      if (maxEdge <= 0 || maxPixels <= 0) invalidImage("invalid compression decode limits")
      // Caller limits are clamped to at most 5000 px on the long edge and 12,800,000 pixels.
      val limits = DecodeLimits(
        maxLongEdge = maxEdge.coerceAtMost(5000),
        maxPixels = maxPixels.coerceAtMost(12_800_000),
      )
      return try {
        val source = if (Build.VERSION.SDK_INT >= 28) {
          decode(file, limits, preserveAnimation = false)
        } else {
          decodeLegacy(file, limits, preserveAnimation = false)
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
