/*
 * Probes the sizes of many segments concurrently, at most eight at a time on the IO pool, and
 * suspends until every probe finishes. The candidates are picked under the shared lock, so probes
 * that update segments later do not change which segments were chosen.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun DownloadCoordinator.probeSegments(
    scope: CoroutineScope,
    segmentsLock: Any,
    segments: List<SegmentState>,
    headers: Map<String, String>,
    lastDiskCheckAt: Ref.LongRef,
    taskDir: File,
    lastEmitAt: Ref.LongRef,
    lastWrittenSum: Ref.LongRef,
    onProgressLocal: (Long, Long, Long) -> Unit,
    state: TaskState,
    statePath: File
) {
    // Caps concurrent probe requests at eight IO threads, independent of the download dispatcher.
    val probeDispatcher = Dispatchers.IO.limitedParallelism(8)
    // Only segments without range support whose size is unknown or not yet fully written need a probe
    val segsToProbe = synchronized(segmentsLock) {
        segments.filter { !it.supportsRange && (it.endByte < 0 || it.writtenBytes < it.expectedBytes) }
    }
    // Each probe runs as async on the passed scope, so cancelling that scope stops pending probes,
    // and awaitAll rethrows the first probe failure.
    segsToProbe.map { seg ->
        scope.async(probeDispatcher) {
            probeSegmentSize(
                seg,
                headers,
                segmentsLock,
                lastDiskCheckAt,
                taskDir,
                lastEmitAt,
                lastWrittenSum,
                onProgressLocal,
                state,
                statePath,
                segments
            )
        }
    }.awaitAll()
}
