/*
 * Runs one segment's download through downloadHlsSegment and hands it a callback that reports
 * combined progress via emitAggregate, using the lock, timestamps, written-byte sum and segment
 * list shared by the whole task.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun DownloadCoordinator.downloadSegmentTask(
    taskDir: File,
    seg: SegmentState,
    headers: Map<String, String>,
    segmentsLock: Any,
    lastDiskCheckAt: Ref.LongRef,
    lastEmitAt: Ref.LongRef,
    lastWrittenSum: Ref.LongRef,
    onProgressLocal: (Long, Long, Long) -> Unit,
    state: TaskState,
    statePath: File,
    segments: List<SegmentState>
) {
    // The trailing lambda captures the shared Ref counters, so progress from this segment updates
    // the same totals as the other segments.
    downloadHlsSegment(
        taskDir,
        seg,
        headers,
        segmentsLock
    ) { emitAggregate(segmentsLock, lastDiskCheckAt, taskDir, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath, segments) }
}
