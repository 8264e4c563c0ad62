/*
 * Runs one multi-stream download task. It first sizes every stream, taking the size from existing
 * segments or probing for it, and checks disk space against that total and the bytes already on
 * disk. It then downloads all streams in parallel inside a coroutineScope; each stream writes into
 * the shared acc array under accLock and triggers throttled, summed progress through
 * emitAggregateProgress. On success the first two results are saved and passed to onComplete, and
 * the state file is deleted. Cancellation is only logged, any other failure goes to onError, and
 * in every case the job leaves activeJobs and the foreground service is resynced.
 */
package expo.modules.backgrounddownloader

import android.util.Log

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

/**
 * DownloadCoordinator 多流任务执行体。
 *
 * 顶层函数(非 DownloadCoordinator 方法):startMultiJob 接收当前 coordinator 实例作参数,
 * emitAggregateProgress 在锁内汇总各流进度并节流回调。
 */
internal suspend fun startMultiJob(
    state: TaskState,
    headers: Map<String, String>,
    statePath: File,
    coordinator: DownloadCoordinator,
    taskDir: File,
    id: String,
    onProgress: (Long, Long, Long) -> Unit,
    onComplete: (String, String?, String, String?, Int, String?) -> Unit,
    onError: (String, String) -> Unit,
) {
    try {
        // 累加器长度 streams.size * 3:每档 3 字段(downloaded/total/speed)
        // 跨档聚合 emit 时按 [i*3..i*3+2] 求和
        val acc = LongArray(state.streams.size * 3)
        // runStreamsWithCancellation gets this same lock along with acc, so its writes and the
        // sums in emitAggregateProgress never interleave.
        val accLock = Any()
        // A one-element array gives a mutable throttle timestamp shared by every stream; starting
        // at 0 lets the first call emit.
        val lastEmit = longArrayOf(0L)

        // ━━━ Stage 0. 汇总全部流的大小:已有分段的直接取 contentLength,否则探测 ━━━
        var knownTotal = 0L
        state.streams.forEach { sd ->
            val cl = if (!sd.segments.isNullOrEmpty()) sd.contentLength else
                coordinator.probeStream(sd, headers, statePath, state)?.totalBytes ?: 0L
            if (cl > 0) knownTotal += cl
        }
        // With no size known for any stream, the disk check is skipped entirely.
        if (knownTotal > 0) {
            // 已下载字节 = 各档已落盘分段之和
            var preDl = 0L
            state.streams.forEach { sd ->
                sd.segments.orEmpty().forEach { seg ->
                    val f = File(taskDir, DownloadCoordinator.segmentFileName(sd.streamKey, seg.index))
                    // Segment files not yet on disk count as 0 bytes.
                    preDl += if (f.exists()) f.length() else 0L
                }
            }
            // Runs before any stream starts, so anything it throws lands in the generic catch and
            // reaches onError.
            coordinator.preflightDiskCheck(taskDir, knownTotal, preDl)
        }
        // ━━━ Stage 1. 各档并行下载(coroutineScope 内执行)━━━
        // 关键语义:coroutineScope 内任一子协程抛错 → 同级 stream 自动 cancel → scope rethrow
        val results = coroutineScope {
            coordinator.runStreamsWithCancellation(
                scope = this,
                state = state,
                taskDir = taskDir,
                statePath = statePath,
                headers = headers,
                accLock = accLock,
                acc = acc,
                emitProgress = {
                    emitAggregateProgress(accLock, acc, lastEmit, state, false, onProgress)
                },
            )
        }

        // ━━━ Stage 2. 收尾:emit 最终进度 + saveResult + onComplete + 清理状态文件 ━━━
        emitAggregateProgress(accLock, acc, lastEmit, state, true, onProgress)
        // Results are read by position: the first is treated as video and the second as audio, and
        // httpStatus and contentType come only from the first.
        val videoRes = results[0]
        val audioRes = results[1]
        coordinator.saveResult(id, CachedResult(
            videoRes.finalFile.absolutePath, videoRes.inferredExt,
            audioRes.finalFile.absolutePath, audioRes.inferredExt,
            videoRes.contentType))
        onComplete(videoRes.finalFile.absolutePath, videoRes.inferredExt,
            audioRes.finalFile.absolutePath, audioRes.inferredExt,
            videoRes.httpStatus, videoRes.contentType)
        // Reached only after onComplete returns, so on cancellation or failure the state file
        // stays on disk.
        statePath.delete()
    } catch (ge: CancellationException) {
        // 用户 cancel:仅记录日志,不回调 onError
        Log.d("BgDownloader", "[startMulti] id=$id cancelled")
    } catch (e: Throwable) {
        Log.w("BgDownloader", "[startMulti] id=$id failed: ${e.message}", e)
        // Some exceptions have no message, so the class name is used instead.
        val message = e.message ?: e.javaClass.simpleName
        onError(message, DownloadCoordinator.classifyError(e))
    } finally {
        // Runs on success, cancellation and failure alike, so the job id is always dropped before
        // the service state is recomputed.
        coordinator.activeJobs.remove(id)
        coordinator.syncForegroundService()
    }
}

/**
 * 跨流 emit 聚合进度。
 *
 * 注意:
 * - speedBytesPerSec:取各档速度之和
 * - 节流 800ms 一次(跨流共享 lastEmit 锚点),force 时不受节流限制
 */
internal fun emitAggregateProgress(
    lock: Any,
    acc: LongArray,
    lastEmit: LongArray,
    state: TaskState,
    force: Boolean,
    onProgress: (Long, Long, Long) -> Unit,
) {
    val nowMs = System.currentTimeMillis()
    var doEmitDL = 0L
    var doEmitTotal = 0L
    var doEmitSpeed = 0L
    synchronized(lock) {
        // Returning here leaves the function without calling onProgress: with the last emit at
        // 1000 ms, a call at 1500 is skipped and one at 1900 emits; force always passes.
        if (!force && nowMs - lastEmit[0] < 800L) return
        lastEmit[0] = nowMs
        for (i in state.streams.indices) {
            doEmitDL += acc[i * 3]
            doEmitTotal += acc[i * 3 + 1]
            doEmitSpeed += acc[i * 3 + 2]
        }
    }
    // Called outside the lock, so a slow listener never blocks streams writing into acc.
    onProgress(doEmitDL, doEmitTotal, doEmitSpeed)
}
