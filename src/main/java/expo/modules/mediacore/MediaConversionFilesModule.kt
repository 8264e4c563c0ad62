/*
 * Copies documents between content or file URIs for JavaScript callers, and also looks up document
 * display names and starts Android sharing. A caller registers a request ID with
 * prepareConversionFileCopy, then runs copyConversionFile under that ID, and may call
 * cancelConversionFileCopy at any time. All three share the requests map. cancelCopy marks the
 * request cancelled, cancels its signal and closes its streams on a background scope. copyFile
 * streams the document through a 256 KiB buffer, enforcing the byte limit and running
 * checkCancelled between steps.
 */
package expo.modules.mediacore

import android.content.ContentResolver
import android.net.Uri
import android.os.OperationCanceledException
import android.provider.OpenableColumns
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaConversionFilesModule : Module() {
  /**
   * Keyed by the caller's request ID. An entry lives from prepare until its copy ends, so a cancel
   * can find it even before the copy starts.
   */
  private val requests = ConcurrentHashMap<String, ConversionFileCopy>()
  /**
   * Lets cancelCopy, which is called from synchronous functions, close streams without blocking
   * its caller.
   */
  private val interruptScope = CoroutineScope(Dispatchers.IO)
  private val sharing = ConversionFileSharing()

  override fun definition() = ModuleDefinition {
    Name("MediaConversionFiles")

    Function("prepareConversionFileCopy") { requestID: String ->
      if (requestID.isBlank() || requests.putIfAbsent(requestID, ConversionFileCopy()) != null) {
        throw copyFailure("invalid or duplicate file copy request")
      }
    }

    AsyncFunction("copyConversionFile") Coroutine { source: String, destination: String, requestID: String, maxBytes: Double ->
      val request = requests[requestID] ?: throw copyFailure("unknown file copy request")
      // Only the first copy call for an ID passes. This check throws before the try, so a rejected
      // duplicate does not remove the entry that the running copy owns.
      if (!request.started.compareAndSet(false, true)) {
        throw copyFailure("file copy already started")
      }
      try {
        val context = appContext.reactContext ?: throw copyFailure("document provider is unavailable")
        val resolver = context.contentResolver ?: throw copyFailure("document provider is unavailable")
        withContext(Dispatchers.IO) {
          request.checkCancelled()
          val sourceURI = Uri.parse(source)
          val destinationURI = Uri.parse(destination)
          if (sourceURI == destinationURI || !sourceURI.isDocumentUri() || !destinationURI.isDocumentUri()) {
            throw copyFailure("invalid source or destination URI")
          }
          // The limit must be a whole number from 1 to 2^53-1, the largest integer a JavaScript
          // number holds exactly, so toLong loses nothing.
          if (!maxBytes.isFinite() || maxBytes < 1.0 || maxBytes > 9_007_199_254_740_991.0 || maxBytes % 1.0 != 0.0) {
            throw copyFailure("invalid file copy size limit")
          }
          copyFile(resolver, sourceURI, destinationURI, request, maxBytes.toLong()).toDouble()
        }
      } catch (error: Exception) {
        // When cancelCopy closes streams mid-copy, the resulting I/O errors are reported as
        // cancellation because the cancelled flag is set.
        if (request.cancelled.get() || error is OperationCanceledException) {
          throw CodedException("ERR_MEDIA_CONVERSION_FILE_CANCELLED", "file copy cancelled", error)
        }
        throw if (error is CodedException) error else copyFailure("cannot copy document", error)
      } finally {
        // The two-argument remove leaves untouched any newer entry registered under the same ID.
        requests.remove(requestID, request)
      }
    }

    // Unknown IDs are ignored, so a cancel after the copy finishes does nothing.
    Function("cancelConversionFileCopy") { requestID: String ->
      requests[requestID]?.let(::cancelCopy)
    }

    AsyncFunction("getConversionDocumentName") Coroutine { source: String ->
      val context = appContext.reactContext ?: throw copyFailure("document provider is unavailable")
      val resolver = context.contentResolver ?: throw copyFailure("document provider is unavailable")
      val uri = Uri.parse(source)
      // Only content URIs are queried. File and other schemes return null.
      if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
        return@Coroutine null
      }
      withContext(Dispatchers.IO) {
        resolver.query(
          uri,
          arrayOf(OpenableColumns.DISPLAY_NAME),
          null,
          null,
          null
        )?.use { cursor ->
          if (cursor.moveToFirst()) cursor.getString(0) else null
        }
      }
    }

    AsyncFunction("shareConversionFileOnAndroid") { uri: String, mime: String, promise: Promise ->
      val activity = appContext.currentActivity
        ?: throw CodedException("ERR_MEDIA_CONVERSION_SHARE", "Android activity is unavailable", null)
      sharing.start(activity, uri, mime, promise)
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, (requestCode) ->
      sharing.onActivityResult(requestCode)
    }

    OnDestroy {
      sharing.close()
      // Running copies are interrupted before the map is cleared.
      requests.values.forEach(::cancelCopy)
      requests.clear()
    }
  }

  private fun cancelCopy(request: ConversionFileCopy) {
    // Only the first cancel schedules the interrupt, and repeated cancels return early.
    if (!request.cancelled.compareAndSet(false, true)) {
      return
    }
    // Interrupt the running copy in the background by cancelling its signal and closing its streams.
    interruptScope.launch {
      runCatching { request.signal.cancel() }
      runCatching { request.input?.close() }
      runCatching { request.output?.close() }
    }
  }
}

private const val COPY_BUFFER_BYTES = 256 * 1024
private const val MAX_SAFE_BYTES = 9_007_199_254_740_991.0

private fun copyFailure(message: String, cause: Throwable? = null) =
  CodedException("ERR_MEDIA_CONVERSION_FILE_COPY", message, cause)

private fun copyTooLarge() =
  CodedException("ERR_MEDIA_CONVERSION_FILE_TOO_LARGE", "source document exceeds its size limit", null)

/**
 * Accepts content URIs, and file URIs only when their path is absolute.
 */
internal fun Uri.isDocumentUri(): Boolean =
  scheme == "content" ||
    (scheme == "file" && path?.startsWith("/") == true)

internal fun copyFile(
  resolver: ContentResolver,
  source: Uri,
  destination: Uri,
  request: ConversionFileCopy,
  maxBytes: Long
): Long {
  // The request's signal is passed so that cancelling it can abort the provider's open.
  val input = resolver.openAssetFileDescriptor(source, "r", request.signal)
    ?: throw copyFailure("cannot open source document")
  input.use {
    // A negative length means unknown size, so this pre-check rejects only sizes the provider
    // declares.
    if (it.length > maxBytes) throw copyTooLarge()
    it.createInputStream().use { stream ->
      request.input = stream
      request.checkCancelled()
      // The destination is opened in write-truncate mode, and only after the source size check, so
      // a rejected source leaves it untouched.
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
            request.checkCancelled()
            if (read < 0) break
            val bytes = read.toLong()
            // Compared against the remaining allowance before writing, which avoids overflow. For
            // example, maxBytes 10, copied 8 and read 4 give 4 > 2, which throws before writing.
            if (bytes > maxBytes - copied) throw copyTooLarge()
            stream2.write(buffer, 0, read)
            copied += bytes
          }
          if (copied == 0L) throw copyFailure("source document is empty")
          // Catches a source that is shorter than its declared length. An unknown length skips
          // this check.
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
