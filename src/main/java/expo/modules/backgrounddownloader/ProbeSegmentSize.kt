/*
 * Probes a segment's URL for its total size and range support, stores both on the segment under
 * the shared lock, then emits aggregate progress.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun DownloadCoordinator.probeSegmentSize(
    seg: SegmentState,
    headers: Map<String, String>,
    segmentsLock: Any,
    lastDiskCheckAt: Ref.LongRef,
    taskDir: File,
    lastEmitAt: Ref.LongRef,
    lastWrittenSum: Ref.LongRef,
    onProgressLocal: (Long, Long, Long) -> Unit,
    state: TaskState,
    statePath: File,
    segments: List<SegmentState>
) {
    // A segment with no URL, or whose probe returns null, is left unchanged and triggers no
    // progress emit.
    val url = seg.url ?: return
    val probeResult = probeHlsSegmentSize(url, headers) ?: return
    synchronized(segmentsLock) {
        // endByte is inclusive: a segment starting at 1000 with 500 total bytes gets endByte 1499.
        seg.endByte = seg.startByte + probeResult.totalBytes - 1
        seg.supportsRange = probeResult.supportsRange
    }
    emitAggregate(segmentsLock, lastDiskCheckAt, taskDir, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath, segments)
}
