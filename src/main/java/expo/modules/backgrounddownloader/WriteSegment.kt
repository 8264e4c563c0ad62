package expo.modules.backgrounddownloader

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Resumes a byte-range segment: appends to what is already in segFile and
 * requests the range from seg.startByte+existingSize to seg.endByte, writing
 * in 64KB chunks. onWriteDelta is called with each chunk size. Throws on HTTP
 * failure or stall.
 */
private suspend fun writeSegment(
  segFile: File,
  seg: SegmentState,
  streamState: StreamState,
  coordinator: DownloadCoordinator,
  headers: Map<String, String>,
  stallReissues: Ref.IntRef,
  onWriteDelta: (Long) -> Unit,
) {
  RandomAccessFile(segFile, "rw").use { f ->
    val existingSize = f.length()
    // Example: with startByte 1000 and 500 bytes already on disk, the request starts at byte 1500.
    // The seek below makes new bytes append after them.
    val fetchRangeFrom = seg.startByte + existingSize
    f.seek(existingSize)

    // HTTP byte ranges are inclusive, so endByte is the last byte wanted, not one past it.
    val req =
      Request.Builder()
        .url(streamState.url)
        .header("Range", "bytes=$fetchRangeFrom-${seg.endByte}")
        .apply { for ((k, v) in headers) header(k, v) }
        .build()

    coordinator.effectiveClient.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} on seg ${seg.index}")
      val body = resp.body ?: throw IOException("Empty body on seg ${seg.index}")
      // Stall detection only while fewer than 8 reissues have happened.
      val goodLast = stallReissues.element < 8
      body.byteStream().use { input ->
        val buf = ByteArray(64 * 1024)
        var lastByteTs = SystemClock.elapsedRealtime()
        var bytesSinceLastWin = 0L
        while (true) {
          coroutineContext.ensureActive()
          val n = input.read(buf)
          if (n < 0) break
          f.write(buf, 0, n)
          // The delta is reported before the stall check, so a chunk that ends in a stall is still
          // counted.
          onWriteDelta(n.toLong())
          if (goodLast) {
            bytesSinceLastWin += n
            val now = SystemClock.elapsedRealtime()
            // Less than 1 MiB in a 10 s window counts as a stall.
            if (now - lastByteTs >= 10_000L) {
              if (bytesSinceLastWin < 1_048_576L) {
                // The window is only checked after a read returns, so a read that blocks forever
                // is never caught here.
                throw SegmentStalledException("seg ${seg.index}", bytesSinceLastWin, now - lastByteTs)
              }
              // Bytes from a window that passed are not carried into the next window.
              bytesSinceLastWin = 0
              lastByteTs = now
            }
          }
        }
      }
    }
  }
}
