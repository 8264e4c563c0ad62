package expo.modules.backgrounddownloader

import java.io.File
import kotlin.jvm.internal.Ref

/** Downloads one segment, counting each write into its progress and emitting aggregate progress. */
internal suspend fun runChunkedSegment(
  coordinator: DownloadCoordinator,
  taskDir: File,
  stream: StreamState,
  seg: SegmentState,
  headers: Map<String, String>,
  progressLock: Any,
  lastDiskCheckAt: Ref.LongRef,
  lastEmitAt: Ref.LongRef,
  lastWrittenSum: Ref.LongRef,
  onProgressLocal: (writtenSum: Long, total: Long, bps: Long) -> Unit,
  total: Long,
  state: TaskState,
  statePath: File,
  segments: List<SegmentState>,
) {
  // Segments write at the same time on other threads. Updating writtenBytes under progressLock
  // keeps the sum in emitAggregate consistent.
  val onWriteDelta = { delta: Long ->
    synchronized(progressLock) { seg.writtenBytes += delta }
    // Progress aggregation runs inline on every write.
    emitAggregate(
      progressLock,
      lastDiskCheckAt,
      coordinator,
      taskDir,
      lastEmitAt,
      lastWrittenSum,
      onProgressLocal,
      total,
      state,
      statePath,
      segments,
    )
  }

  // A failure inside the download propagates unchanged. Bytes already written stay counted in
  // writtenBytes.
  coordinator.downloadSegment(taskDir, stream, seg, headers, onWriteDelta)
}
