package expo.modules.backgrounddownloader

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Downloads one complete HLS segment into its own file. Starts from a fresh
 * file on every call and sends no `Range` header; written bytes are tracked
 * on [seg] under [segmentsLock].
 */
private suspend fun writeHlsSegment(
  segFile: File,
  segmentsLock: Any,
  segUrl: String,
  coordinator: DownloadCoordinator,
  seg: SegmentState,
  headers: Map<String, String>,
  onProgressLocal: () -> Unit,
) {
  // A retry starts from an empty file with writtenBytes back at zero, so bytes from a failed
  // attempt are never counted twice.
  if (segFile.exists()) segFile.delete()
  synchronized(segmentsLock) { seg.writtenBytes = 0L }
  val req =
    Request.Builder()
      .url(segUrl)
      .apply { headers.forEach { (k, v) -> header(k, v) } }
      .build()
  coordinator.effectiveClient.newCall(req).execute().use { resp ->
    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} on HLS seg ${seg.index}")
    val body = resp.body ?: throw IOException("Empty body on HLS seg ${seg.index}")
    RandomAccessFile(segFile, "rw").use { f ->
      f.setLength(0)
      body.byteStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          // Cancellation is checked between reads, so a read that is blocked finishes before it
          // takes effect.
          coroutineContext.ensureActive()
          val n = input.read(buf)
          if (n < 0) break
          f.write(buf, 0, n)
          synchronized(segmentsLock) { seg.writtenBytes += n }
          onProgressLocal()
        }
      }
    }
  }
}
