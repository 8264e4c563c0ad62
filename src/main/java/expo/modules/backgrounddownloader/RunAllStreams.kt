/*
 * Launches one coroutine per stream index in the task state within the given scope and waits for
 * all of them, returning the results in stream-index order.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun runAllStreams(
  scope: CoroutineScope,
  c: DownloadCoordinator,
  taskDir: File,
  statePath: File,
  state: TaskState,
  headers: Map<String, String>,
  aggregateLock: Any,
  perStreamSnapshot: LongArray,
  onProgress: (Long, Long, Long) -> Unit,
  lastAggEmitAt: Ref.LongRef,
): List<StreamResult> = state.streams.indices.map { idx ->
  scope.async {
    // All streams share one lock, one snapshot array and one last-emit reference, so their
    // progress is combined into a single aggregate.
    runStreamTask(
      c, taskDir, statePath, state, idx, headers,
      aggregateLock, perStreamSnapshot, onProgress, lastAggEmitAt,
    )
  }
}.awaitAll()
