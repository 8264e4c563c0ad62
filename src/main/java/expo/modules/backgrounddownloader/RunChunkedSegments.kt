/*
 * Starts one coroutine per segment on the given dispatcher and waits for them all to finish. Every
 * coroutine gets the same progress lock and `Ref` holders, so concurrent segment writes feed one
 * aggregate progress state.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fans out one coroutine per segment on the chunked dispatcher and waits for
 * all of them to finish.
 */
private suspend fun CoroutineScope.runChunkedSegments(
  segments: List<SegmentState>,
  chunkedDispatcher: CoroutineDispatcher,
  coordinator: DownloadCoordinator,
  taskDir: File,
  stream: StreamState,
  headers: Map<String, String>,
  progressLock: Any,
  lastDiskCheckAt: Ref.LongRef,
  lastEmitAt: Ref.LongRef,
  lastWrittenSum: Ref.LongRef,
  onProgressLocal: (writtenSum: Long, total: Long, bps: Long) -> Unit,
  total: Long,
  state: TaskState,
  statePath: File,
): List<Unit> {
  val deferreds =
    segments.map { seg ->
      async(chunkedDispatcher) {
        // The full `segments` list is passed so that each write can aggregate progress over every
        // segment.
        runChunkedSegment(
          coordinator,
          taskDir,
          stream,
          seg,
          headers,
          progressLock,
          lastDiskCheckAt,
          lastEmitAt,
          lastWrittenSum,
          onProgressLocal,
          total,
          state,
          statePath,
          segments,
        )
      }
    }
  // `awaitAll` throws on the first failed segment. With no segments it returns an empty list
  // straight away.
  return deferreds.awaitAll()
}
