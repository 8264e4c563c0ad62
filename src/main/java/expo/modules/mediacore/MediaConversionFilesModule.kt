package expo.modules.mediacore

import android.content.ContentResolver
import android.net.Uri
import expo.modules.kotlin.exception.CodedException

private const val COPY_BUFFER_BYTES = 256 * 1024
private const val MAX_SAFE_BYTES = 9_007_199_254_740_991.0

private fun copyFailure(message: String, cause: Throwable? = null) =
  CodedException("ERR_MEDIA_CONVERSION_FILE_COPY", message, cause)

private fun copyTooLarge() =
  CodedException("ERR_MEDIA_CONVERSION_FILE_TOO_LARGE", "source document exceeds its size limit", null)

internal fun isDocumentUri(uri: Uri): Boolean =
  uri.scheme == "content" ||
    (uri.scheme == "file" && uri.path?.startsWith("/") == true)

internal fun copyFile(
  resolver: ContentResolver,
  source: Uri,
  destination: Uri,
  request: ConversionFileCopy,
  maxBytes: Long
): Long {
  val input = resolver.openAssetFileDescriptor(source, "r", request.signal)
    ?: throw copyFailure("cannot open source document")
  input.use {
    // A declared length of -1 means unknown, so the loop enforces the limit too.
    if (it.length > maxBytes) throw copyTooLarge()
    it.createInputStream().use { stream ->
      request.input = stream
      request.checkCancelled()
      // "wt" truncates, so a longer old destination leaves no trailing bytes.
      val output = resolver.openAssetFileDescriptor(destination, "wt", request.signal)
        ?: throw copyFailure("cannot open destination document")
      output.use { descriptor ->
        descriptor.createOutputStream().use { stream2 ->
          request.output = stream2
          val buffer = ByteArray(COPY_BUFFER_BYTES)
          var copied = 0L
          while (true) {
            request.checkCancelled()
            val read = stream.read(buffer)
            // Cancellation is checked again because a blocking read may return after it.
            request.checkCancelled()
            if (read < 0) break
            val bytes = read.toLong()
            // This is written as a subtraction so that copied plus bytes cannot overflow.
            if (bytes > maxBytes - copied) throw copyTooLarge()
            stream2.write(buffer, 0, read)
            copied += bytes
          }
          if (copied == 0L) throw copyFailure("source document is empty")
          // Only a known length is compared, and a short read fails instead of returning a
          // truncated copy.
          if (it.length >= 0 && it.length != copied) {
            throw copyFailure("source document ended before its declared size")
          }
          stream2.flush()
          request.checkCancelled()
          return copied
        }
      }
    }
  }
}
