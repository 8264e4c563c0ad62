/*
 * Downloads all of a task's segments, up to four at once, while a separate job probes segment
 * sizes in parallel. Both paths share the same lock and progress counters. The function returns
 * only after every segment download completes, and it then cancels any probing still running.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal suspend fun DownloadCoordinator.runSegmentStreams(
    scope: CoroutineScope,
    segments: List<SegmentState>,
    segmentsLock: Any,
    headers: Map<String, String>,
    lastDiskCheckAt: Ref.LongRef,
    taskDir: File,
    lastEmitAt: Ref.LongRef,
    lastWrittenSum: Ref.LongRef,
    onProgressLocal: (Long, Long, Long) -> Unit,
    state: TaskState,
    statePath: File
) {
    // Probing is launched and not awaited, so downloads start at once instead of waiting for the
    // sizes.
    val totalProbeJob = scope.launch {
        probeSegments(this, segmentsLock, segments, headers, lastDiskCheckAt, taskDir, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath)
    }

    val dispatcher = Dispatchers.IO.limitedParallelism(4)
    segments.map { seg ->
        scope.async(dispatcher) {
            downloadSegmentTask(taskDir, seg, headers, segmentsLock, lastDiskCheckAt, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath, segments)
        }
    }.awaitAll()

    // Probing is no longer needed once every segment has been downloaded
    totalProbeJob.cancel()
}
