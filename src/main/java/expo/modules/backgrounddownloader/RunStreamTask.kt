/*
 * Runs one stream through the coordinator's chunked-fallback download, wrapping its progress
 * callback so each report records this stream's numbers in the shared snapshot under the lock and
 * then emits aggregate progress.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun runStreamTask(
  c: DownloadCoordinator,
  taskDir: File,
  statePath: File,
  state: TaskState,
  idx: Int,
  headers: Map<String, String>,
  aggregateLock: Any,
  perStreamSnapshot: LongArray,
  onProgress: (Long, Long, Long) -> Unit,
  lastAggEmitAt: Ref.LongRef,
): StreamResult {
  // Each stream owns three consecutive snapshot slots: written, total, stall.
  val perStreamProgress: (Long, Long, Long) -> Unit = { written, total, stall ->
    synchronized(aggregateLock) {
      // Example: stream 2 writes slots 6, 7 and 8.
      perStreamSnapshot[idx * 3] = written
      perStreamSnapshot[idx * 3 + 1] = total
      perStreamSnapshot[idx * 3 + 2] = stall
    }
    emitAggregate(aggregateLock, onProgress, lastAggEmitAt, state, perStreamSnapshot)
  }
  return c.runStreamWithChunkedFallback(
    taskDir,
    statePath,
    state,
    idx,
    headers,
    perStreamProgress,
  )
}
