/*
 * Downloads remote files in the background for JavaScript callers: a single URL, a video and audio
 * pair fetched in parallel, or an HLS playlist, each under a task id with its own cache directory.
 * Each entry point loads or creates state.json and builds one lazy coroutine. It registers that
 * coroutine in activeJobs before starting it, so the foreground service count already includes the
 * task. Plain streams are probed first, then fetched either as parallel Range segments that are
 * joined afterwards or as one resumable request. HLS segments are fetched in parallel and joined
 * into combined files. Progress, stall reissues, retries and disk checks all write back into the
 * shared state, so a later call with the same id can pick up from the files left on disk.
 */
package expo.modules.backgrounddownloader

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 下载协调器 (Singleton)
 *
 * 流程：
 * 1. start(...) / startMulti(...) / startHls(...) 写入 state.json 后在后台协程中下载
 * 2. runStreamWithChunkedFallback 探测服务端能力：
 *    - 支持 Range + size ≥ 10MB → chunked 并行（最多 6 条 Range 段并发）
 *    - 否则走单流 Range 续传（runStream）
 * 3. 完成后将 `.part` 重命名为最终文件，回调 JS
 *
 * - 跨重启断点续传：以 `<part>` 文件 + state.json 为恢复基础
 * - 进度持久化：每 800ms 落盘 state.json
 * - Foreground service 引用计数：仅在 active 数 + 保活数 > 0 时启动
 */
class DownloadCoordinator private constructor(private val appContext: Context) {

    /**
     * SupervisorJob keeps one failed task from cancelling the other tasks in this scope. The IO
     * dispatcher is used because every step makes blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps each task id to its job. Inserts from the entry points and the size read in
     * syncForegroundService go through the synchronized wrapper. The check-then-remove in
     * removeJob locks the same map so that it happens as one step.
     */
    private val activeJobs: MutableMap<String, Job> = Collections.synchronizedMap(mutableMapOf())

    /** Removes the entry only while it still belongs to [job], so a newer job under the same id stays. */
    private fun removeJob(id: String, job: Job?) {
        synchronized(activeJobs) { if (activeJobs[id] === job) activeJobs.remove(id) }
    }
    /** Per-task 前台保活引用，release 时移除 */
    private val keepAliveSet = mutableSetOf<String>()
    /**
     * Guards keepAliveSet only; activeJobs uses its own monitor.
     */
    private val foregroundLock = Any()

    /**
     * Base client shared by all tasks. The pool keeps up to 6 idle connections for five minutes,
     * the same number as CHUNKED_PARALLELISM, so the Range requests for segments of one host can
     * reuse connections.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)  // 链接流式下载 read 超时 60s
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .build()

    // 懒重建 effectiveClient，基于 httpClient.newBuilder() 派生，共享连接池/DNS/拦截器。
    // 仅当 timeoutMs 与 effectiveTimeoutMs 不同时才重建，避免每个任务都产生新 OkHttpClient 实例。
    @Volatile internal var effectiveClient: OkHttpClient = httpClient
    /**
     * Starts at 60000 to match httpClient's read timeout, so a request for exactly 60000 ms does
     * not build a new client.
     */
    @Volatile private var effectiveTimeoutMs: Int = 60_000
    /**
     * Only the read timeout changes; connect and write timeouts keep the base values. A null, zero
     * or negative value leaves the current client in place. Every request in this class reads
     * effectiveClient when it is made, so a change also applies to later requests of tasks that
     * are already running.
     */
    fun applyTimeout(timeoutMs: Int?) {
        if (timeoutMs == null || timeoutMs <= 0 || timeoutMs == effectiveTimeoutMs) return
        effectiveTimeoutMs = timeoutMs
        effectiveClient = httpClient.newBuilder()
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * 指数退避分段重试
     * 对可重试 IOException（HTTP 5xx / 429 / 无状态码的网络错误）最多尝试 3 次，失败间退避 1s / 2s。
     * cancel 异常直接透传；终态错误（InsufficientSpaceException / HTTP < 500 且非 429）不重试。
     */
    private suspend fun <T> withSegmentRetry(tag: String, block: suspend () -> T): T {
        // Backoff before the second and the third attempt, picked by the index of the attempt that
        // just failed.
        val delays = longArrayOf(1_000L, 2_000L, 4_000L)
        var lastError: IOException? = null
        // Three attempts in total: indexes 0, 1 and 2.
        for (attempt in 0..2) {
            try {
                return block()
            } catch (e: CancellationException) {
                // Cancellation must reach the job so that it ends instead of retrying. kotlinx
                // CancellationException is an alias of this java.util.concurrent type on the JVM,
                // so both are caught here.
                throw e
            } catch (e: InsufficientSpaceException) {
                // A full disk is not fixed by waiting, so this error is rethrown at once.
                throw e
            } catch (e: IOException) {
                // 解析 HTTP 状态码以判断可重试性
                val http = Regex("HTTP (\\d{3})").find(e.message ?: "")
                    ?.groupValues?.get(1)?.toIntOrNull()
                // The status is read back from message text of the form "HTTP 503" that this
                // class's own throws produce. For example, HTTP 404 is rethrown at once, while
                // HTTP 503, HTTP 429 or a socket error with no status in the text waits and tries
                // again.
                if (http != null && http < 500 && http != 429) throw e  // 非 5xx / 429：不重试
                // On the last attempt the error reaches the caller unchanged, with its original
                // message, so classifyError can still read it.
                if (attempt == 2) throw e
                lastError = e
                val d = delays[attempt]
                Log.w(TAG, "[retry] $tag attempt=${attempt + 1} failed (${e.message}), backoff ${d}ms")
                kotlinx.coroutines.delay(d)
            }
        }
        // Gives the function a terminating statement; the loop itself returns or throws on its
        // third pass.
        throw lastError ?: IOException("retry exhausted: $tag")
    }

    /**
     * 单源下载入口
     */
    fun start(
        id: String,
        url: String,
        headers: Map<String, String>,
        apiExt: String?,
        proxyUrl: String?,
        onProgress: (written: Long, total: Long, speedBps: Long) -> Unit,
        onComplete: (localPath: String, ext: String?, httpStatus: Int, contentType: String?) -> Unit,
        onError: (error: String, errorCode: String?) -> Unit,
    ) {
        // Only a job that is still active blocks a new start. A finished or cancelled job under
        // the same id is simply replaced in the map below.
        val existing = activeJobs[id]
        if (existing?.isActive == true) {
            Log.d(TAG, "[start] id=$id already active, ignoring")
            return
        }

        // The directory is cacheDir/runtime/downloads/<id>. mkdirs does nothing when the directory
        // is already there from an earlier run.
        val taskDir = taskDirFor(id).apply { mkdirs() }
        val statePath = File(taskDir, "state.json")
        val initial = listOf(
            StreamConfig(
                key = STREAM_KEY_MAIN,
                url = url,
                proxyUrl = proxyUrl,
                apiExt = apiExt,
                partFileName = PART_FILENAME,
            ),
        )
        // The state object returned here is shared by reference with the coroutine below, which
        // changes its streams and saves it back to statePath as it goes.
        val state = TaskState.loadOrInit(statePath, "single", initial)

        // A lazy start lets the job be put in activeJobs and counted by the foreground service
        // before its body runs. With an eager start, a fast failure could reach removeJob before
        // the put, leaving a finished job in the map.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val result = runStreamWithChunkedFallback(
                    taskDir = taskDir,
                    statePath = statePath,
                    state = state,
                    streamIndex = 0,
                    headers = headers,
                    onProgressLocal = onProgress,
                )
                val finalPath = result.finalFile.absolutePath
                // result.json is written before onComplete runs and before state.json is removed.
                // saveResult logs and swallows its own failures, so a failed write does not turn a
                // finished download into an error.
                saveResult(id, CachedResult(
                    videoPath = finalPath, videoExt = result.inferredExt,
                    audioPath = null, audioExt = null,
                    contentType = result.contentType,
                ))
                onComplete(finalPath, result.inferredExt, result.httpStatus, result.contentType)
                // Once state.json is gone, a later start with this id finds no saved progress; the
                // finished file stays in taskDir.
                statePath.delete()
            } catch (e: CancellationException) {
                // Cancellation is only logged; neither onComplete nor onError runs.
                Log.d(TAG, "[start] id=$id cancelled")
            } catch (e: Throwable) {
                Log.w(TAG, "[start] id=$id failed: ${e.message}", e)
                // Falls back to the class name when the message is null. classifyError returns
                // null for errors it does not recognize, and that null is passed on as the error
                // code.
                onError(e.message ?: e.javaClass.simpleName, classifyError(e))
            } finally {
                // On every outcome this job's own entry is removed and the foreground count is
                // recomputed.
                removeJob(id, coroutineContext[Job])
                syncForegroundService()
            }
        }
        // The job is put in the map before it starts (see the lazy launch above), so the
        // syncForegroundService call that follows counts it.
        activeJobs[id] = job
        syncForegroundService()
        job.start()
    }

    /**
     * 多源下载入口：视频流 + 音频流并行
     */
    fun startMulti(
        id: String,
        videoUrl: String,
        audioUrl: String,
        headers: Map<String, String>,
        videoApiExt: String?,
        audioApiExt: String?,
        videoProxyUrl: String?,
        audioProxyUrl: String?,
        onProgress: (written: Long, total: Long, speedBps: Long) -> Unit,
        onComplete: (videoPath: String, videoExt: String?, audioPath: String, audioExt: String?, httpStatus: Int, contentType: String?) -> Unit,
        onError: (error: String, errorCode: String?) -> Unit,
    ) {
        // Same guard as in start. All three entry points share activeJobs, so a running single or
        // HLS job under this id also blocks this one.
        val existing = activeJobs[id]
        if (existing?.isActive == true) {
            Log.d(TAG, "[startMulti] id=$id already active, ignoring")
            return
        }

        val taskDir = taskDirFor(id).apply { mkdirs() }
        val statePath = File(taskDir, "state.json")
        val initial = listOf(
            StreamConfig(
                key = STREAM_KEY_VIDEO,
                url = videoUrl,
                proxyUrl = videoProxyUrl,
                apiExt = videoApiExt,
                partFileName = "video.part",
            ),
            StreamConfig(
                key = STREAM_KEY_AUDIO,
                url = audioUrl,
                proxyUrl = audioProxyUrl,
                apiExt = audioApiExt,
                partFileName = "audio.part",
            ),
        )
        val state = TaskState.loadOrInit(statePath, "multi", initial)

        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // 各流进度汇总后统一上报
                val progressLock = Any()
                // One slot per stream, indexed like state.streams. Each async writes only its own
                // slot, and it does so under progressLock so the sums are taken from a consistent
                // snapshot.
                val written = LongArray(state.streams.size)
                val totals = LongArray(state.streams.size)
                val speeds = LongArray(state.streams.size)
                // coroutineScope makes a failure in either stream cancel the other and rethrow
                // here, so the job reports one error instead of leaving a half-finished pair.
                val results = coroutineScope {
                    state.streams.indices.map { index ->
                        async {
                            runStreamWithChunkedFallback(taskDir, statePath, state, index, headers) { w, t, s ->
                                val (sumWritten, sumTotal, sumSpeed) = synchronized(progressLock) {
                                    written[index] = w
                                    totals[index] = t
                                    speeds[index] = s
                                    // The total stays -1 (unknown) until every stream has reported
                                    // a positive total. For example, video known at 80 MB while
                                    // audio still reports 0 gives -1, not 80 MB. Speeds are added
                                    // because the streams download at the same time.
                                    Triple(
                                        written.sum(),
                                        if (totals.all { it > 0 }) totals.sum() else -1L,
                                        speeds.sum(),
                                    )
                                }
                                // Called outside the lock, so a slow callback does not hold up the
                                // other stream's progress updates.
                                onProgress(sumWritten, sumTotal, sumSpeed)
                            }
                        }
                    }.awaitAll()
                }
                // awaitAll keeps the order of state.streams. Index 0 is video and index 1 is audio
                // as long as that list keeps the order of the initial list built above.
                val video = results[0]
                val audio = results[1]
                val videoPath = video.finalFile.absolutePath
                val audioPath = audio.finalFile.absolutePath
                // The saved and reported content type is the video stream's. Final files are named
                // by buildFinalName; when state.isMulti is true it uses the stream key, giving
                // video.<ext> and audio.<ext>.
                saveResult(id, CachedResult(
                    videoPath = videoPath, videoExt = video.inferredExt,
                    audioPath = audioPath, audioExt = audio.inferredExt,
                    contentType = video.contentType,
                ))
                // httpStatus is the video stream's code, and it is 200 whenever that stream went
                // through the chunked path.
                onComplete(videoPath, video.inferredExt, audioPath, audio.inferredExt, video.httpStatus, video.contentType)
                statePath.delete()
            } catch (e: CancellationException) {
                Log.d(TAG, "[startMulti] id=$id cancelled")
            } catch (e: Throwable) {
                Log.w(TAG, "[startMulti] id=$id failed: ${e.message}", e)
                onError(e.message ?: e.javaClass.simpleName, classifyError(e))
            } finally {
                removeJob(id, coroutineContext[Job])
                syncForegroundService()
            }
        }
        activeJobs[id] = job
        syncForegroundService()
        job.start()
    }

    /**
     * HLS 下载入口：解析 m3u8 → 分段并行 → 最终拼接
     */
    fun startHls(
        id: String,
        playlistUrl: String,
        headers: Map<String, String>,
        proxyUrl: String?,
        onProgress: (written: Long, total: Long, speedBps: Long) -> Unit,
        onComplete: (localPath: String, localAudioPath: String?, httpStatus: Int) -> Unit,
        onError: (error: String, errorCode: String?) -> Unit,
    ) {
        val existing = activeJobs[id]
        if (existing?.isActive == true) {
            Log.d(TAG, "[startHls] id=$id already active, ignoring")
            return
        }

        val taskDir = taskDirFor(id).apply { mkdirs() }
        val statePath = File(taskDir, "state.json")
        // apiExt "m4s" is fixed for HLS. This single entry holds the playlist URL; runHlsStream
        // adds the media segments to it later.
        val initial = listOf(StreamConfig(
            key = STREAM_KEY_PLAYLIST, url = playlistUrl,
            proxyUrl = proxyUrl, apiExt = "m4s", partFileName = "playlist.part",
        ))
        val state = TaskState.loadOrInit(statePath, "hls", initial)

        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // audioFile is set only when the playlist lists separate audio segments; otherwise
                // it is null and onComplete gets a null audio path.
                val result = runHlsStream(taskDir, statePath, state, headers, onProgress)
                val videoPath = result.videoFile.absolutePath
                val audioPath = result.audioFile?.absolutePath
                saveResult(id, CachedResult(
                    videoPath = videoPath, videoExt = "m4s",
                    audioPath = audioPath, audioExt = if (audioPath != null) "m4s" else null,
                    contentType = null,
                ))
                // The status is fixed at 200; the codes of the individual HLS segment responses
                // are not passed back.
                onComplete(videoPath, audioPath, 200)
                statePath.delete()
            } catch (e: CancellationException) {
                Log.d(TAG, "[startHls] id=$id cancelled")
            } catch (e: Throwable) {
                Log.w(TAG, "[startHls] id=$id failed: ${e.message}", e)
                onError(e.message ?: e.javaClass.simpleName, classifyError(e))
            } finally {
                removeJob(id, coroutineContext[Job])
                syncForegroundService()
            }
        }
        activeJobs[id] = job
        syncForegroundService()
        job.start()
    }

    /**
     * 单流 Range 续传
     * 停滞检测：10s 滑窗 write 量 < 1MB 时 runStreamOnce 抛 SegmentStalledException，此处重发请求；
     * 重发达上限后停用看门狗。
     */
    private suspend fun runStream(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (written: Long, total: Long, speedBps: Long) -> Unit,
    ): StreamResult {
        // Counts stall reissues for this stream. An ordinary HTTP or network error is not caught
        // here; it leaves the loop and reaches withSegmentRetry in the caller.
        var stalls = 0
        while (true) {
            // After MAX_STALL_REISSUES (8) stalls, the next attempt runs with the watchdog off, so
            // a slow but steady connection can still finish instead of being reissued again and
            // again.
            val canReissue = stalls < MAX_STALL_REISSUES
            try {
                return runStreamOnce(
                    taskDir, statePath, state, streamIndex, headers,
                    onProgressLocal, watchdogEnabled = canReissue,
                )
            } catch (e: SegmentStalledException) {
                // Each reissue opens a new request that starts at the current length of the part
                // file, so the bytes already written are kept.
                stalls++
                Log.w(TAG, "[stall] ${e.message}, reissue #$stalls" +
                    if (stalls >= MAX_STALL_REISSUES) "(达上限,看门狗停用)" else "")
            }
        }
    }

    /**
     * One request for one stream: it resumes at the part file's length, writes the body into that
     * file, then renames the file to its final name. Stalls come out of here as
     * SegmentStalledException, for runStream to handle.
     */
    private suspend fun runStreamOnce(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (written: Long, total: Long, speedBps: Long) -> Unit,
        watchdogEnabled: Boolean,
    ): StreamResult {
        val stream = state.streams[streamIndex]
        val partFile = File(taskDir, stream.partFileName)
        // The length of the part file is the resume point, rather than a byte count saved in
        // state.json, because the file holds what actually reached disk.
        val resumeFrom = if (partFile.exists()) partFile.length() else 0L
        stream.writtenBytes = resumeFrom

        val response = openRequest(stream, headers, resumeFrom)
        response.use { resp ->
            if (!resp.isSuccessful) {
                // The message form "HTTP <code>" is what withSegmentRetry and classifyError look
                // for.
                throw IOException("HTTP ${resp.code}")
            }
            // A 206 means the server honoured the Range. A 200 to a ranged request means it sent
            // the whole file again, and the part file is cut back to empty below.
            val isPartial = resp.code == 206
            val contentType = resp.header("Content-Type")
            val contentLengthHdr = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            // For a 206, the total comes from Content-Range, or else from the remaining length
            // plus the resume offset. For example, resuming at 30000000 with a Content-Length of
            // 70000000 gives 100000000.
            val totalDeclared = if (isPartial) {
                parseContentRangeTotal(resp.header("Content-Range")) ?: (contentLengthHdr + resumeFrom)
            } else {
                // For a 200, the total is Content-Length, or -1 when that header is absent.
                contentLengthHdr
            }
            stream.contentLength = totalDeclared

            // The extension is worked out once per stream and then kept, so later resumes keep the
            // same final name.
            if (stream.inferredExt == null) {
                stream.inferredExt = inferExt(contentType, stream.url, stream.apiExt)
            }
            // Saved before the body is read, so the content length and extension are on disk even
            // if the transfer dies partway.
            state.save(statePath)

            val body = resp.body ?: throw IOException("Empty response body")
            val raf = RandomAccessFile(partFile, "rw")
            try {
                if (!isPartial) {
                    // The server ignored the Range, so the old bytes are dropped and counting
                    // restarts at zero. Otherwise stale data would sit in front of the new full
                    // body.
                    raf.setLength(0)
                    stream.writtenBytes = 0
                } else {
                    // Writing continues at exactly the byte the Range asked for.
                    raf.seek(resumeFrom)
                }

                // 64 KiB read buffer.
                val buffer = ByteArray(65536)
                val startTime = System.currentTimeMillis()
                var lastEmit = startTime
                var lastWritten = stream.writtenBytes

                // 停滞看门狗仅在服务端支持 Range（可续传重发）时启用
                val rangeCapable = if (isPartial) {
                    true
                } else {
                    resp.header("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true
                }
                val watchdogActive = watchdogEnabled && rangeCapable
                // Uses elapsedRealtime, which does not jump when the wall clock is changed; the
                // progress timing below uses currentTimeMillis instead.
                var windowStart = SystemClock.elapsedRealtime()
                var windowBytes = 0L

                body.byteStream().use { input ->
                    while (true) {
                        // Checks for cancellation once per chunk; a read that is already blocked
                        // is not interrupted by this check.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        raf.write(buffer, 0, n)
                        stream.writtenBytes += n
                        if (watchdogActive) {
                            windowBytes += n
                            val nowRt = SystemClock.elapsedRealtime()
                            val elapsed = nowRt - windowStart
                            // The window is checked only when a read returns, so it covers the
                            // time up to the first read at or after 10 s. For example, 600 KB
                            // after 10.2 s throws, while 1.5 MB resets the window and counting
                            // starts again.
                            if (elapsed >= STALL_WINDOW_MS) {
                                if (windowBytes < STALL_MIN_BYTES_PER_WINDOW) {
                                    throw SegmentStalledException("stream $streamIndex", windowBytes, elapsed)
                                }
                                windowStart = nowRt
                                windowBytes = 0L
                            }
                        }
                        val now = System.currentTimeMillis()
                        // At most one report every 800 ms. Speed is the bytes written since the
                        // last report divided by that interval: 4000000 bytes in 800 ms gives
                        // 5000000 B/s.
                        if (now - lastEmit >= PROGRESS_EMIT_INTERVAL_MS) {
                            val delta = stream.writtenBytes - lastWritten
                            val deltaMs = now - lastEmit
                            val speedBps = if (deltaMs > 0) (delta * 1000L) / deltaMs else 0L
                            onProgressLocal(stream.writtenBytes, stream.contentLength, speedBps)
                            lastWritten = stream.writtenBytes
                            lastEmit = now
                            // state.json is rewritten at the same 800 ms pace, so the saved
                            // writtenBytes stays close to what is on disk.
                            state.save(statePath)
                        }
                    }
                }
            } finally {
                // Closing in finally frees the file handle on a stall, a cancel or a read error,
                // before any retry opens the file again.
                raf.close()
            }

            // A last report with speed 0 marks the end of the transfer before the rename.
            onProgressLocal(stream.writtenBytes, stream.contentLength, 0L)

            val finalName = buildFinalName(state.isMulti, stream.streamKey, stream.inferredExt)
            val finalFile = File(taskDir, finalName)
            // Any file already using the final name is deleted, so the rename below can move the
            // part file into place.
            if (finalFile.exists()) finalFile.delete()
            if (!partFile.renameTo(finalFile)) {
                throw IOException("Failed to rename ${partFile.name} → $finalName")
            }

            // httpStatus is this response's code, 200 or 206.
            return StreamResult(
                finalFile = finalFile,
                inferredExt = stream.inferredExt,
                httpStatus = resp.code,
                contentType = contentType,
            )
        }
    }

    /**
     * 按服务端能力选择 chunked 并行下载或单流 Range 续传
     */
    private suspend fun runStreamWithChunkedFallback(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (written: Long, total: Long, speedBps: Long) -> Unit,
    ): StreamResult {
        val stream = state.streams[streamIndex]
        // Segments already present in the state mean a chunked download was planned in an earlier
        // run. It goes straight back to the chunked path without probing again.
        val existingSegments = stream.segments
        if (existingSegments != null && existingSegments.isNotEmpty()) {
            return runChunkedStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }

        val probe = probeStream(stream, headers, statePath, state)
        // The chunked path needs Range support and at least 10 MiB. For example, an 8 MiB file, or
        // a server that does not advertise Range support, uses the single stream. A null probe,
        // where both HEAD and GET failed, also falls through to it.
        val canChunked = probe != null && probe.supportsRange && probe.totalBytes >= CHUNKED_THRESHOLD_BYTES
        if (canChunked) {
            stream.contentLength = probe!!.totalBytes
            if (stream.inferredExt == null) {
                stream.inferredExt = inferExt(probe.contentType, stream.url, stream.apiExt)
            }
            // The segments are saved with the state before any download starts, so a restart
            // reuses the same byte boundaries and segment files.
            stream.segments = buildSegments(probe.totalBytes)
            state.save(statePath)
            return runChunkedStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }

        // Retries are applied to the whole single-stream run, including its stall loop. Each retry
        // resumes from the part file instead of starting over.
        return withSegmentRetry("stream $streamIndex") {
            runStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }
    }

    /**
     * HEAD 探测 URL 的大小与 Range 支持（单流探测与 HLS 分段探测共用）
     */
    private fun headProbe(
        targetUrl: String,
        headers: Map<String, String>,
    ): ProbeResult? {
        val builder = Request.Builder().url(targetUrl).head()
        for ((k, v) in headers) builder.header(k, v)
        val resp = try {
            // A network failure returns null instead of throwing, so the caller can try a ranged
            // GET next.
            effectiveClient.newCall(builder.build()).execute()
        } catch (e: IOException) {
            return null
        }
        return try {
            resp.use { r ->
                if (!r.isSuccessful) return@use null
                // A missing, unreadable or non-positive Content-Length all give null, because the
                // chunked path needs a known size.
                val contentLength = r.header("Content-Length") ?: return@use null
                val size = contentLength.toLongOrNull() ?: return@use null
                if (size <= 0L) return@use null
                // Only an explicit Accept-Ranges: bytes counts. A server that supports ranges
                // without saying so here is treated as not supporting them.
                val supportsRange = r.header("Accept-Ranges")?.lowercase() == "bytes"
                ProbeResult(
                    totalBytes = size,
                    supportsRange = supportsRange,
                    contentType = r.header("Content-Type"),
                )
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * 单流首次探测：HEAD → GET 兜底；主 URL 返回 403 时回退 proxyUrl。
     */
    private suspend fun probeStream(
        stream: StreamState,
        headers: Map<String, String>,
        statePath: File,
        state: TaskState,
    ): ProbeResult? = withContext(Dispatchers.IO) {
        // 第一次：主 URL
        val primary = probeUrlOnce(stream.url, headers)
        // A successful probe of the primary URL is returned at once.
        if (primary.result != null) return@withContext primary.result
        // 主 URL 返回 403 → 切到 proxyUrl 再探测一次
        if (primary.statusCode == 403) {
            val fallback = stream.proxyUrl
            if (!fallback.isNullOrBlank()) {
                Log.w(TAG, "[probe] ${stream.streamKey} primary 403 → fallback to proxyUrl")
                // stream.url is replaced and saved, so the download itself and every later resume
                // use the proxy URL, not just this probe.
                stream.url = fallback
                state.save(statePath)
                val second = probeUrlOnce(stream.url, headers)
                // There is no third attempt: a failed probe of the proxy returns null, and the
                // caller falls back to the single stream, which now uses the proxy URL.
                return@withContext second.result
            }
        }
        return@withContext null
    }

    /**
     * Pairs a probe outcome with the GET status, which probeStream needs in order to spot a 403.
     */
    private data class ProbeAttempt(val result: ProbeResult?, val statusCode: Int?)

    private fun probeUrlOnce(
        targetUrl: String,
        headers: Map<String, String>,
    ): ProbeAttempt {
        // 先尝试 HEAD
        val head = headProbe(targetUrl, headers)
        /**
         * A successful HEAD reports no status code.
         */
        if (head != null) return ProbeAttempt(head, null)
        // HEAD 失败 → GET range 兜底
        val getReq = Request.Builder().url(targetUrl)
            .header("Range", "bytes=0-0")
        /**
         * Caller headers are set after Range and header() replaces a value, so a caller-supplied
         * Range header would take the place of bytes=0-0.
         */
        for ((k, v) in headers) getReq.header(k, v)
        val resp = try {
            effectiveClient.newCall(getReq.build()).execute()
        } catch (e: IOException) {
            return ProbeAttempt(null, null)
        }
        try {
            resp.use { r ->
                if (!r.isSuccessful) return ProbeAttempt(null, r.code)
                val isPartial = r.code == 206
                // A 206 takes its total from Content-Range (bytes 0-0/52428800 gives 52428800) and
                // counts as Range support. A 200 uses Content-Length and counts as no Range
                // support, which keeps the chunked path off.
                val total = if (isPartial) {
                    parseContentRangeTotal(r.header("Content-Range")) ?: -1L
                } else {
                    r.header("Content-Length")?.toLongOrNull() ?: -1L
                }
                // An unknown size gives no result, but the status is still returned.
                if (total <= 0) return ProbeAttempt(null, r.code)
                return ProbeAttempt(
                    ProbeResult(total, isPartial, r.header("Content-Type")),
                    r.code,
                )
            }
        } catch (e: IOException) {
            return ProbeAttempt(null, null)
        }
    }

    /**
     * Chunked 并行下载：各 Range 段并行写入独立分段文件，完成后按序拼接为最终文件
     */
    private suspend fun runChunkedStream(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (written: Long, total: Long, speedBps: Long) -> Unit,
    ): StreamResult {
        val stream = state.streams[streamIndex]
        val segments = stream.segments
            ?: throw IllegalStateException("runChunkedStream called without segments")
        val totalBytes = stream.contentLength
        // Segment boundaries need a positive total; the probe set it before the segments were
        // built.
        require(totalBytes > 0) { "Chunked stream needs known contentLength, got $totalBytes" }

        // Counts the bytes already in segment files on disk, so a resumed download only needs
        // space for the rest.
        val alreadyWritten = segments.sumOf { seg ->
            val f = File(taskDir, segmentFileName(stream.streamKey, seg.index))
            if (f.exists()) f.length() else 0L
        }
        // For example, a 1 GiB total with 400 MiB already written needs 600 MiB plus the 500 MiB
        // margin free.
        preflightDiskCheck(taskDir, totalBytes, alreadyWritten)

        // segmentsLock 保护对 SegmentState 字段的并发读写
        val segmentsLock = Any()
        // These are atomics because emitAggregate is called from the threads of every segment
        // coroutine.
        val lastEmitTime = AtomicLong(System.currentTimeMillis())
        val lastReportedBytes = AtomicLong(0L)
        val lastDiskCheckBytes = AtomicLong(0L)

        // 汇总各段进度：按间隔检查磁盘下限，按节流间隔上报进度并落盘 state.json
        fun emitAggregate() {
            val now = System.currentTimeMillis()
            val totalWritten = synchronized(segmentsLock) { segments.sumOf { it.writtenBytes } }
            // The disk floor is checked after every 100 MiB written in total. An
            // InsufficientSpaceException thrown here fails that segment; withSegmentRetry rethrows
            // it without retrying, and coroutineScope then cancels the other segments.
            if (totalWritten - lastDiskCheckBytes.get() >= DISK_CHECK_INTERVAL_BYTES) {
                lastDiskCheckBytes.set(totalWritten)
                diskFloorCheck(taskDir)
            }
            if (now - lastEmitTime.get() >= PROGRESS_EMIT_INTERVAL_MS) {
                val dtMs = now - lastEmitTime.get()
                val delta = totalWritten - lastReportedBytes.get()
                // maxOf keeps the speed from going negative when concurrent callers see the totals
                // in a different order.
                val speedBps = if (dtMs > 0) maxOf(0L, (delta * 1000L) / dtMs) else 0L
                onProgressLocal(totalWritten, totalBytes, speedBps)
                lastEmitTime.set(now)
                lastReportedBytes.set(totalWritten)
                state.save(statePath)
            }
        }

        // At most 6 segment coroutines run on IO threads at once, and the rest wait. For example,
        // a 300 MiB file in 20 MiB segments runs its 15 segments six at a time.
        val dispatcher = Dispatchers.IO.limitedParallelism(CHUNKED_PARALLELISM)
        // Returns only when every segment is done. One failing segment cancels the others, and the
        // exception leaves this function.
        coroutineScope {
            for (seg in segments) {
                launch(dispatcher) {
                    downloadSegment(taskDir, stream, seg, headers) { delta ->
                        synchronized(segmentsLock) { seg.writtenBytes += delta }
                        emitAggregate()
                    }
                }
            }
        }

        // Complete is reported before the join, which can take a while for large files.
        onProgressLocal(totalBytes, totalBytes, 0L)

        val partFile = File(taskDir, stream.partFileName)
        // Segments are joined into the part file first and then renamed, so the final name only
        // ever holds complete content.
        catSegments(taskDir, stream.streamKey, segments, partFile)
        // Segment files are deleted only after a successful join; if catSegments throws they stay
        // on disk for the next resume.
        for (seg in segments) {
            File(taskDir, segmentFileName(stream.streamKey, seg.index)).delete()
        }

        val finalName = buildFinalName(state.isMulti, stream.streamKey, stream.inferredExt)
        val finalFile = File(taskDir, finalName)
        if (finalFile.exists()) finalFile.delete()
        if (!partFile.renameTo(finalFile)) {
            throw IOException("Failed to rename ${partFile.name} → $finalName")
        }
        // Status 200 and a null content type are fixed for this path.
        return StreamResult(
            finalFile = finalFile,
            inferredExt = stream.inferredExt,
            httpStatus = 200,
            contentType = null,
        )
    }

    /**
     * 下载单个 Range 分段：已完整的分段直接计入进度；尺寸异常时重下；停滞时重发请求
     */
    private suspend fun downloadSegment(
        taskDir: File,
        stream: StreamState,
        seg: SegmentState,
        headers: Map<String, String>,
        onWriteDelta: (Long) -> Unit,
    ) {
        val segFile = File(taskDir, segmentFileName(stream.streamKey, seg.index))
        val existing = if (segFile.exists()) segFile.length() else 0L
        val expected = seg.expectedBytes
        // A segment file of exactly the expected size is complete. Only the difference from the
        // saved writtenBytes is reported, so progress is not counted twice; for example, 20971520
        // expected with 10485760 saved reports 10485760.
        if (existing == expected) {
            val delta = expected - seg.writtenBytes
            if (delta > 0) onWriteDelta(delta)
            return
        }
        // A file longer than expected cannot be this segment's data, so it is thrown away and
        // fetched again.
        if (existing > expected) {
            Log.w(TAG, "[chunked] seg ${seg.index} size $existing > expected $expected, redoing")
            segFile.delete()
            seg.writtenBytes = 0
        } else {
            // A shorter file means a partial segment: its length on disk is taken as the count,
            // and the download resumes after it.
            seg.writtenBytes = existing
        }

        var stalls = 0
        while (true) {
            try {
                withSegmentRetry("chunked seg ${seg.index}") {
                    // Read inside the retry block, so each retry resumes after the bytes the
                    // previous attempt wrote.
                    val resumeFrom = if (segFile.exists()) segFile.length() else 0L
                    // A previous attempt may have finished the segment before it failed.
                    if (resumeFrom >= seg.expectedBytes) return@withSegmentRetry
                    // The Range end is the inclusive endByte. For example, a segment that starts
                    // at 41943040, is 20 MiB long and has 1000000 bytes on disk asks for
                    // bytes=42943040-62914559.
                    val requestBuilder = Request.Builder().url(stream.url)
                        .header("Range", "bytes=${seg.startByte + resumeFrom}-${seg.endByte}")
                    for ((k, v) in headers) requestBuilder.header(k, v)
                    effectiveClient.newCall(requestBuilder.build()).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                        // A 200 would put the whole file into one segment, so any status other
                        // than 206 is an error. Its message has no "HTTP NNN" part, so
                        // withSegmentRetry treats it as retryable.
                        if (resp.code != 206) throw IOException("Range not honored for chunked seg ${seg.index}")
                        val body = resp.body ?: throw IOException("Empty response body")
                        RandomAccessFile(segFile, "rw").use { raf ->
                            raf.seek(resumeFrom)
                            body.byteStream().use { input ->
                                val buffer = ByteArray(65536)
                                // The watchdog is off once this segment has stalled
                                // MAX_STALL_REISSUES times. stalls keeps its value across retries
                                // because it lives outside withSegmentRetry.
                                val watchdogActive = stalls < MAX_STALL_REISSUES
                                var windowStart = SystemClock.elapsedRealtime()
                                var windowBytes = 0L
                                while (true) {
                                    coroutineContext.ensureActive()
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    raf.write(buffer, 0, n)
                                    // Every write is reported, and each report also drives the
                                    // disk floor check and the throttled progress.
                                    onWriteDelta(n.toLong())
                                    if (watchdogActive) {
                                        windowBytes += n
                                        val nowRt = SystemClock.elapsedRealtime()
                                        val elapsed = nowRt - windowStart
                                        if (elapsed >= STALL_WINDOW_MS) {
                                            if (windowBytes < STALL_MIN_BYTES_PER_WINDOW) {
                                                throw SegmentStalledException(
                                                    "chunked seg ${seg.index}", windowBytes, elapsed,
                                                )
                                            }
                                            windowStart = nowRt
                                            windowBytes = 0L
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The segment is done, which ends the stall loop.
                return
            } catch (e: SegmentStalledException) {
                // From the eighth stall on, the next pass runs without the watchdog, so stalls
                // cannot keep this loop going forever.
                stalls++
                Log.w(TAG, "[stall] ${e.message}, reissue #$stalls" +
                    if (stalls >= MAX_STALL_REISSUES) "(达上限,看门狗停用)" else "")
            }
        }
    }

    /**
     * 按分段序号把分段文件拼接为 destFile：先写 `.catpart` 临时文件，成功后重命名
     */
    private fun catSegments(
        taskDir: File,
        streamKey: String,
        segments: List<SegmentState>,
        destFile: File,
    ) {
        destFile.parentFile?.mkdirs()
        // The temp file sits next to destFile, so the rename stays within one directory.
        val tmpFile = File(destFile.parentFile, destFile.name + ".catpart")
        if (tmpFile.exists()) tmpFile.delete()
        tmpFile.createNewFile()
        // 1 MiB copy buffer.
        val buffer = ByteArray(1024 * 1024)
        try {
            RandomAccessFile(tmpFile, "rw").use { raf ->
                for (seg in segments.sortedBy { it.index }) {
                    val segFile = File(taskDir, segmentFileName(streamKey, seg.index))
                    // The join follows segment index, not list order, and a missing segment file
                    // stops the whole join.
                    if (!segFile.exists()) throw IOException("Missing seg ${seg.index}")
                    FileInputStream(segFile).use { input ->
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            raf.write(buffer, 0, n)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Partial output is removed on any failure; the segment files are left as they are.
            tmpFile.delete()
            throw e
        }
        if (destFile.exists()) destFile.delete()
        if (!tmpFile.renameTo(destFile)) {
            throw IOException("cat rename failed: ${tmpFile.name} → ${destFile.name}")
        }
    }

    /**
     * HLS 流式下载：播放列表解析 → init + 分段并行下载 → 最终拼接 .m4s
     */
    private suspend fun runHlsStream(
        taskDir: File,
        statePath: File,
        state: TaskState,
        headers: Map<String, String>,
        onProgressLocal: (written: Long, total: Long, speedBps: Long) -> Unit,
    ): HlsResult {

        val streamState = state.streams[0]

        // The playlist is fetched and parsed only on the first run. After that, the saved segment
        // list, URLs included, is reused.
        if (streamState.segments.isNullOrEmpty()) {
            // Any failure to parse the URL becomes an IOException that names the bad URL.
            val playlistUrl = try { URL(streamState.url) } catch (e: Throwable) {
                throw IOException("Invalid playlist URL: ${streamState.url}")
            }
            val fetchResult = withContext(Dispatchers.IO) {
                M3U8Parser.fetchAndParse(playlistUrl, headers, effectiveClient)
            }
            // The list order fixes the index used in segment file names and in the join: video
            // init, video media, audio init, audio media.
            streamState.segments = buildHlsSegments(fetchResult)
            // The extension is fixed to m4s, whatever the content is.
            streamState.inferredExt = "m4s"
            state.save(statePath)
        }

        val segments = streamState.segments
            ?: throw IllegalStateException("HLS segments missing after parse")

        // segmentsLock 保护对 SegmentState 字段的并发读写
        val segmentsLock = Any()
        val lastDiskCheckBytes = AtomicLong(0L)
        val lastEmitTime = AtomicLong(System.currentTimeMillis())
        val lastReportedBytes = AtomicLong(0L)

        // 汇总各分段进度：总大小仅在所有分段大小已知时给出，否则为 -1
        fun emitHlsAggregate() {
            // The total is known only when no segment has endByte < 0; a single unknown size makes
            // it -1.
            val (totalWritten, totalBytes) = synchronized(segmentsLock) {
                segments.sumOf { it.writtenBytes } to
                    (if (segments.none { it.endByte < 0 }) segments.sumOf { it.expectedBytes } else -1L)
            }
            if (totalWritten - lastDiskCheckBytes.get() >= DISK_CHECK_INTERVAL_BYTES) {
                lastDiskCheckBytes.set(totalWritten)
                diskFloorCheck(taskDir)
            }
            val now = System.currentTimeMillis()
            if (now - lastEmitTime.get() >= PROGRESS_EMIT_INTERVAL_MS) {
                val dtMs = now - lastEmitTime.get()
                val delta = totalWritten - lastReportedBytes.get()
                val speedBps = if (dtMs > 0) maxOf(0L, (delta * 1000L) / dtMs) else 0L
                onProgressLocal(totalWritten, totalBytes, speedBps)
                lastEmitTime.set(now)
                lastReportedBytes.set(totalWritten)
                state.save(statePath)
            }
        }

        // Total for the first report. The probes below can still fill in endByte values, and later
        // aggregates pick those up.
        val totalDeclaredBytes = synchronized(segmentsLock) {
            if (segments.none { it.endByte < 0 }) segments.sumOf { it.expectedBytes } else -1L
        }
        // A first report of 0 written, so the callback runs once before probing and downloading
        // begin.
        onProgressLocal(0L, totalDeclaredBytes, 0L)
        // Reset so that the first throttled report measures from here, not from before the
        // playlist fetch.
        lastEmitTime.set(System.currentTimeMillis())

        // 磁盘预检只统计大小已知（endByte >= 0）的分段
        val expectedFromKnownSegs = synchronized(segmentsLock) {
            // Segments of unknown size add nothing to the expected total that the preflight
            // checks.
            segments.filter { it.endByte >= 0 }.sumOf { it.expectedBytes }
        }
        // Counts every segment file on disk, including the ones of unknown size.
        val alreadyWritten = segments.sumOf { seg ->
            val f = File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index))
            if (f.exists()) f.length() else 0L
        }
        preflightDiskCheck(taskDir, expectedFromKnownSegs, alreadyWritten)

        coroutineScope {
            // 下载前补测 endByte < 0 的分段真实大小
            val probeDispatcher = Dispatchers.IO.limitedParallelism(HLS_PROBE_PARALLELISM)
            // A snapshot taken under the lock. Only these segments are probed, up to 8 at a time.
            val unknownSegments = synchronized(segmentsLock) { segments.filter { it.endByte < 0 } }
            unknownSegments.map { seg ->
                async(probeDispatcher) {
                    // With no URL or a failed probe, endByte stays -1; the segment is still
                    // downloaded below.
                    val segUrl = seg.url ?: return@async
                    val probe = probeHlsSegmentSize(segUrl, headers) ?: return@async
                    // endByte is inclusive. A probed size of 524288 from startByte 0 gives endByte
                    // 524287. supportsRange goes with it: it marks a size probed, not estimated.
                    synchronized(segmentsLock) {
                        seg.endByte = seg.startByte + probe.totalBytes - 1
                        seg.supportsRange = probe.supportsRange
                    }
                }
            }.awaitAll()

            // Four downloads at a time. Probing has already finished, since awaitAll has returned.
            val downloadDispatcher = Dispatchers.IO.limitedParallelism(HLS_DOWNLOAD_PARALLELISM)
            for (seg in segments) {
                launch(downloadDispatcher) {
                    // Every segment, complete or not, goes through downloadHlsSegment, so its
                    // bytes are counted in progress.
                    downloadHlsSegment(taskDir, seg, headers, segmentsLock) { emitHlsAggregate() }
                }
            }
        }

        // The final report uses what was actually written, replacing any estimated total.
        val finalTotal = synchronized(segmentsLock) { segments.sumOf { it.writtenBytes } }
        onProgressLocal(finalTotal, finalTotal, 0L)

        // 按 isAudio 分别拼接视频与音频
        val videoSegments = segments.filter { !it.isAudio }
        // Splits on the isAudio flag set in buildHlsSegments. The video init segment stays first
        // among the video segments because catSegments sorts by index.
        val audioSegments = segments.filter { it.isAudio }

        val videoFile = File(taskDir, "combined.m4s")
        // The joined video is always written as combined.m4s in the task directory.
        catHlsSegments(taskDir, videoSegments, videoFile)

        val audioFile: File? = if (audioSegments.isNotEmpty()) {
            File(taskDir, "combined_audio.m4s").also { catHlsSegments(taskDir, audioSegments, it) }
        } else {
            null
        }

        // Segment files are removed only after both joins have succeeded.
        for (seg in segments) {
            File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index)).delete()
        }

        return HlsResult(videoFile, audioFile)
    }

    /** 将 M3U8Parser.FetchResult 转为 HLS 分段 SegmentState[]
     *
     * 媒体分段按 bandwidth × duration 估算大小；无法估算的分段与 init 分段 endByte=-1（大小未知）。
     */
    private fun buildHlsSegments(result: M3U8Parser.FetchResult): List<SegmentState> {
        val segments = mutableListOf<SegmentState>()
        // Playlist bandwidth is in bits per second; dividing by 8 gives bytes, so 4000000 bps
        // gives 500000 B/s.
        val bandwidthBps = if (result.bandwidth > 0) (result.bandwidth / 8).toLong() else 0L

        // initSegment: endByte=-1（大小未知）
        if (result.initSegmentUrl != null) {
            // index is the current list size, so indexes run 0, 1, 2 and so on in insertion order
            // with no gaps.
            segments += SegmentState(
                index = segments.size, startByte = 0, endByte = -1, writtenBytes = 0,
                url = result.initSegmentUrl.toString(), isAudio = false,
            )
        }

        // media segments → 主视频，endByte 由估算大小得出，无法估算时为 -1
        result.segments.forEach { seg ->
            val expected = estimateSegmentBytes(bandwidthBps, seg.durationSec)
            // An estimate gives endByte = expected - 1. For example, 500000 B/s for 6.0 s gives
            // 3000000 bytes and an endByte of 2999999.
            segments += SegmentState(
                index = segments.size, startByte = 0,
                endByte = if (expected > 0) expected - 1 else -1, writtenBytes = 0,
                url = seg.url.toString(), isAudio = false,
            )
        }

        // 独立音频 init segment（isAudio=true，endByte=-1）
        if (result.audioInitSegmentUrl != null) {
            // Audio entries get no estimate, whatever the bandwidth.
            segments += SegmentState(
                index = segments.size, startByte = 0, endByte = -1, writtenBytes = 0,
                url = result.audioInitSegmentUrl.toString(), isAudio = true,
            )
        }

        // 独立音频分段（isAudio=true，endByte=-1）
        result.audioSegments?.forEach { seg ->
            segments += SegmentState(
                index = segments.size, startByte = 0, endByte = -1, writtenBytes = 0,
                url = seg.url.toString(), isAudio = true,
            )
        }

        return segments
    }

    /** 估算 HLS 分段文件大小。
     *  - 有 bandwidth 且 duration>0 → 粗估
     *  - 否则返回 `-1`（未知） */
    private fun estimateSegmentBytes(bandwidthBps: Long, durationSec: Double): Long {
        // toLong drops the fraction: 500000 × 2.5005 gives 1250250.
        return if (bandwidthBps > 0 && durationSec > 0.0) {
            (bandwidthBps * durationSec).toLong()
        } else {
            -1L
        }
    }

    /** HLS 分段下载：已完整则直接计入进度，否则断点续传 + 指数退避重试 */
    private suspend fun downloadHlsSegment(
        taskDir: File,
        seg: SegmentState,
        headers: Map<String, String>,
        segmentsLock: Any,
        onProgressLocal: () -> Unit,
    ) {
        val segFile = File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index))
        // A segment with no URL fails the whole task, because this throw leaves the coroutineScope
        // in runHlsStream.
        val url = seg.url ?: throw IllegalStateException("HLS segment ${seg.index} missing url")

        val alreadyComplete = synchronized(segmentsLock) {
            // Only a size probed from a server that serves ranges tells that a file is complete. A
            // bandwidth estimate or an unknown size leaves it to the server, which sends the rest
            // (206), nothing past the end (416), or the whole segment again (200).
            segFile.exists() && seg.supportsRange && segFile.length() >= seg.expectedBytes
        }
        if (alreadyComplete) {
            synchronized(segmentsLock) {
                // With a known size, the count is expectedBytes; otherwise it is the file's
                // length.
                seg.writtenBytes = if (seg.endByte >= 0) seg.expectedBytes else segFile.length()
            }
            onProgressLocal()
            return
        }

        withSegmentRetry("hls seg ${seg.index}") {
            // Read on each attempt, so a retry continues after the bytes the last attempt wrote.
            val resumeFrom = synchronized(segmentsLock) { if (segFile.exists()) segFile.length() else 0L }
            val requestBuilder = Request.Builder().url(url)
            // An open-ended Range with no end byte, so the server decides how much is left.
            if (resumeFrom > 0) requestBuilder.header("Range", "bytes=$resumeFrom-")
            for ((k, v) in headers) requestBuilder.header(k, v)

            val call = effectiveClient.newCall(requestBuilder.build())
            // execute() blocks and ensureActive only runs between reads. Cancelling the call as
            // soon as the job is cancelled stops a request that is stuck waiting. The handle is
            // disposed in finally so that each retry does not leave a handler behind.
            @OptIn(InternalCoroutinesApi::class)
            val cancelHandle = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) {
                if (!call.isCanceled()) call.cancel()
            }
            try {
                call.execute().use { resp ->
                    // Nothing past the end of a resumed file: it already holds the whole segment.
                    if (resp.code == 416 && resumeFrom > 0) {
                        synchronized(segmentsLock) { seg.writtenBytes = resumeFrom }
                        onProgressLocal()
                        return@use
                    }
                    // The message keeps the "HTTP NNN" form, so a 4xx other than 429 is not
                    // retried.
                    if (!resp.isSuccessful) {
                        throw IOException("HTTP ${resp.code} for HLS segment ${seg.index}")
                    }
                    // A response with no body leaves the file as it is and counts as success.
                    val body = resp.body ?: return@use
                    RandomAccessFile(segFile, "rw").use { raf ->
                        if (resp.code != 206) {
                            // A 200 is the whole segment again; truncating the file keeps a second
                            // copy from being appended to the first.
                            raf.setLength(0)
                            synchronized(segmentsLock) { seg.writtenBytes = 0 }
                        } else {
                            raf.seek(resumeFrom)
                        }
                        body.byteStream().use { input ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                coroutineContext.ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                raf.write(buffer, 0, n)
                                // Each read updates the shared counter under the lock and then
                                // runs the aggregate check.
                                synchronized(segmentsLock) { seg.writtenBytes += n }
                                onProgressLocal()
                            }
                        }
                    }
                }
            } finally {
                cancelHandle?.dispose()
            }
        }
    }

    /**
     * HLS 分段大小探测
     * - 优先 HEAD 获取 Content-Length
     * - HEAD 失败时 GET Range:bytes=0-0 读取 Content-Length 或 Content-Range total
     * - 总失败返回 null
     */
    private suspend fun probeHlsSegmentSize(
        url: String,
        headers: Map<String, String>,
    ): ProbeResult? {
        // An unreadable URL gives null, leaving the segment's size unknown.
        val parsed = try { URL(url) } catch (e: Throwable) { return null }

        // headProbe returns null on any failure, including a missing Content-Length, so the GET
        // below covers servers that answer HEAD without a size.
        val head = headProbe(url, headers)
        if (head != null) return head

        val req = Request.Builder().url(parsed).apply { header("Range", "bytes=0-0") }
            .apply { for ((k, v) in headers) header(k, v) }
            .build()
        val call = effectiveClient.newCall(req)
        // Same cancel hook as in downloadHlsSegment, so a blocked probe does not outlive the job.
        @OptIn(InternalCoroutinesApi::class)
        val cancelHandle = coroutineContext[Job]!!.invokeOnCompletion(onCancelling = true) {
            if (!call.isCanceled()) call.cancel()
        }
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) return null
                val isPartial = resp.code == 206
                // A 206 total from Content-Range counts as Range support; a 200 total from
                // Content-Length does not.
                val total = if (isPartial)
                    parseContentRangeTotal(resp.header("Content-Range")) ?: -1L
                else
                    resp.header("Content-Length")?.toLongOrNull() ?: -1L
                if (total <= 0) return null
                return ProbeResult(total, isPartial, resp.header("Content-Type"))
            }
        } catch (e: IOException) {
            // This also catches the IOException raised when the hook cancels the call.
            return null
        } finally {
            cancelHandle.dispose()
        }
    }

    /** HLS 分段拼接——委托 [catSegments] */
    private fun catHlsSegments(
        taskDir: File,
        segments: List<SegmentState>,
        destFile: File,
    ) = catSegments(taskDir, STREAM_KEY_PLAYLIST, segments, destFile)

    /**
     * 单流请求：resumeFrom > 0 时带 Range 头续传
     */
    private fun openRequest(
        stream: StreamState,
        headers: Map<String, String>,
        resumeFrom: Long,
    ): Response {
        val req = Request.Builder().url(stream.url)
        // An open-ended Range from the part file's length. A fresh start sends no Range, so a 200
        // is expected.
        if (resumeFrom > 0) req.header("Range", "bytes=$resumeFrom-")
        for ((k, v) in headers) req.header(k, v)
        // A blocking call. runStreamOnce owns the Response and closes it with use.
        return effectiveClient.newCall(req.build()).execute()
    }

    fun cancel(id: String, deleteCache: Boolean) {
        // cancel only asks the job to stop. The job's own finally later calls removeJob, which
        // finds the entry already gone, or finds a newer job that it leaves in place.
        activeJobs[id]?.cancel()
        activeJobs.remove(id)
        // Without deleteCache, the part files and state.json stay on disk, so a later start with
        // the same id picks them up.
        if (deleteCache) {
            taskDirFor(id).deleteRecursively()
            // Deleting the cache also drops the id's keep-alive reference; a plain cancel leaves
            // it held.
            synchronized(foregroundLock) { keepAliveSet.remove(id) }
        }
        syncForegroundService()
    }

    /**
     * Keeps the foreground service up for an id even when no job is running. It is released by
     * releaseKeepAlive or by cancel with deleteCache. It is a Set, so repeated calls for one id
     * count once.
     */
    fun keepAlive(id: String) {
        synchronized(foregroundLock) { keepAliveSet.add(id) }
        syncForegroundService()
    }

    fun releaseKeepAlive(id: String) {
        synchronized(foregroundLock) { keepAliveSet.remove(id) }
        syncForegroundService()
    }

    private fun syncForegroundService() {
        // The count is jobs plus keep-alives, so an id that is both running and kept alive counts
        // twice.
        val activeCount = activeJobs.size
        val keepCount = synchronized(foregroundLock) { keepAliveSet.size }
        val total = activeCount + keepCount
        if (total == 0) {
            // The service stops as soon as nothing is running or held.
            DownloadForegroundService.stop(appContext)
        } else {
            DownloadForegroundService.startIfNeeded(appContext)
            DownloadForegroundService.update(appContext, total)
        }
    }

    // ---------- helpers ----------

    private fun availableSpace(dir: File): Long {
        // -1 when StatFs fails; both disk checks treat that as unknown and let the download go on.
        return try { StatFs(dir.path).availableBytes } catch (_: Throwable) { -1L }
    }

    /**
     * 磁盘预检：剩余待下载量 + 安全余量超过可用空间时抛 InsufficientSpaceException
     */
    private fun preflightDiskCheck(taskDir: File, expectedTotalBytes: Long, alreadyWritten: Long) {
        // An unknown or zero total skips the check.
        if (expectedTotalBytes <= 0) return
        val available = availableSpace(taskDir)
        if (available < 0) return
        // Clamped, so leftover files larger than the total cannot make the need negative.
        val remaining = (expectedTotalBytes - alreadyWritten).coerceAtLeast(0L)
        // For example, 2 GiB remaining plus the 500 MiB margin against 2.3 GiB free is 2.5 GiB >
        // 2.3 GiB, so the task is rejected with about 2.0 GB needed and 2.3 GB free.
        if (remaining + DISK_SPACE_SAFETY_MARGIN > available) {
            val needGb = remaining / 1_073_741_824.0
            val freeGb = available / 1_073_741_824.0
            Log.w(TAG, "[preflight] REJECT dir=${taskDir.name} remaining=$remaining free=$available")
            // Locale.US fixes the decimal point in the message.
            throw InsufficientSpaceException(
                "存储空间不足，需约 %.1f GB，当前可用 %.1f GB".format(Locale.US, needGb, freeGb),
            )
        }
    }

    /**
     * 磁盘下限检查
     * - 可用容量不低于阈值时不阻断
     * - 可用容量 < 阈值时抛 InsufficientSpaceException（对应 ERR_DISK_FULL）
     */
    private fun diskFloorCheck(taskDir: File) {
        val available = availableSpace(taskDir)
        if (available < 0L) return
        // Below 300 MiB free, the download stops with ERR_DISK_FULL.
        if (available < LOW_DISK_FLOOR) {
            Log.w(TAG, "[diskFloor] REJECT dir=${taskDir.name} free=$available")
            throw InsufficientSpaceException("存储空间不足")
        }
    }

    /**
     * Every task file lives here, which is what cancel with deleteCache removes.
     */
    private fun taskDirFor(id: String): File = File(
        File(File(appContext.cacheDir, RUNTIME_ROOT), DOWNLOADS_DIR),
        id,
    )

    /** 已完成下载结果的持久化文件 */
    private fun resultFileFor(id: String) = File(taskDirFor(id), "result.json")

    /**
     * result.json sits in the task directory, so cancel with deleteCache removes it too.
     */
    private fun saveResult(id: String, r: CachedResult) {
        try {
            val json = org.json.JSONObject().apply {
                // A missing value is left out: optString would read a JSON null back as "null".
                put("videoPath", r.videoPath); putOpt("videoExt", r.videoExt)
                putOpt("audioPath", r.audioPath)
                putOpt("audioExt", r.audioExt)
                putOpt("contentType", r.contentType)
            }
            // A plain overwrite; a failure is logged and ignored.
            resultFileFor(id).writeText(json.toString())
        } catch (e: Throwable) {
            Log.w(TAG, "[result] save failed id=$id: ${e.message}")
        }
    }

    /** 读取 + 校验文件存在性 — 主/音路径失效返回 null。 */
    internal fun loadResultIfValid(id: String): CachedResult? {
        val f = resultFileFor(id)
        if (!f.exists()) return null
        return try {
            val obj = org.json.JSONObject(f.readText())
            // optString gives an empty string for an absent key, and takeIf turns that into null.
            val videoPath = obj.optString("videoPath").takeIf { it.isNotBlank() } ?: return null
            if (!File(videoPath).exists()) return null
            val audioPath = obj.optString("audioPath").takeIf { it.isNotBlank() }
            // An audio path that is present but missing on disk makes the whole result invalid,
            // the same as a missing video file.
            if (audioPath != null && !File(audioPath).exists()) return null
            CachedResult(
                videoPath = videoPath, videoExt = obj.optString("videoExt").takeIf { it.isNotBlank() },
                audioPath = audioPath,
                audioExt = obj.optString("audioExt").takeIf { it.isNotBlank() },
                contentType = obj.optString("contentType").takeIf { it.isNotBlank() },
            )
        } catch (e: Throwable) {
            Log.w(TAG, "[result] load failed id=$id: ${e.message}")
            // Corrupt JSON or a failed read is treated as no result.
            null
        }
    }

    companion object {
        /**
         * Stream keys are the prefix of segment file names and, for multi tasks, the names of the
         * final files.
         */
        const val STREAM_KEY_MAIN = "main"
        const val STREAM_KEY_VIDEO = "video"
        const val STREAM_KEY_AUDIO = "audio"
        const val STREAM_KEY_PLAYLIST = "playlist"

        private const val TAG = "BgDownloader"
        private const val RUNTIME_ROOT = "runtime"
        private const val DOWNLOADS_DIR = "downloads"
        private const val PART_FILENAME = "download.part"

        private const val PROGRESS_EMIT_INTERVAL_MS = 800L
        /**
         * 100 MiB.
         */
        private const val DISK_CHECK_INTERVAL_BYTES = 100L * 1024 * 1024

        private const val CHUNKED_PARALLELISM = 6
        /**
         * 10 MiB; smaller files use a single stream.
         */
        private const val CHUNKED_THRESHOLD_BYTES = 10L * 1024 * 1024
        /**
         * 500 MiB that the preflight keeps free beyond the download itself.
         */
        private const val DISK_SPACE_SAFETY_MARGIN = 500L * 1024 * 1024
        /** 低磁盘阈值，写入过程中检测 */
        private const val LOW_DISK_FLOOR = 300L * 1024 * 1024

        private const val HLS_DOWNLOAD_PARALLELISM = 4
        private const val HLS_PROBE_PARALLELISM = 8

        // 停滞重发参数：10s 滑窗 write 量 < 1MB 即判停滞；最多重发 8 次
        private const val STALL_WINDOW_MS = 10_000L
        /**
         * 1 MiB per 10 s window, so an average below about 102 KiB/s counts as a stall.
         */
        private const val STALL_MIN_BYTES_PER_WINDOW = 1L * 1024 * 1024
        private const val MAX_STALL_REISSUES = 8

        @Volatile private var instance: DownloadCoordinator? = null

        fun getInstance(context: Context): DownloadCoordinator {
            return instance ?: synchronized(this) {
                // Holds the application context rather than the caller's context, so the singleton
                // does not keep an Activity alive.
                instance ?: DownloadCoordinator(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /** 按文件总大小选择分段大小 */
        private fun calculateSegmentSize(totalBytes: Long): Long {
            val mb = 1024L * 1024
            return when {
                // Small files use a sixth of the size, but at least 2 MiB. For example, 15 MiB
                // gives 2.5 MiB and six segments, while 10 MiB gives 2 MiB and five segments.
                totalBytes < 20 * mb -> maxOf(totalBytes / 6, 2 * mb)
                totalBytes < 100 * mb -> 5 * mb
                totalBytes < 200 * mb -> 10 * mb
                else -> 20 * mb
            }
        }

        /** 将 [0, totalBytes) 切分为连续的 Range 分段 */
        internal fun buildSegments(totalBytes: Long): List<SegmentState> {
            val segmentSize = calculateSegmentSize(totalBytes)
            val out = mutableListOf<SegmentState>()
            var start = 0L
            var index = 0
            // The last segment is the short remainder: 52 MiB in 5 MiB segments gives 11 segments,
            // the last one 2 MiB. A totalBytes of zero or less gives an empty list.
            while (start < totalBytes) {
                val end = minOf(start + segmentSize, totalBytes)
                out += SegmentState(index = index, startByte = start, endByte = end - 1, writtenBytes = 0)
                start = end
                index++
            }
            return out
        }

        /**
         * Names differ by stream key, so the video and audio segments can share one directory
         * without clashing.
         */
        internal fun segmentFileName(streamKey: String, index: Int): String = "$streamKey-seg-$index.part"

        /** 解析 Content-Range 中总长度：`bytes <start>-<end>/<total>` */
        private fun parseContentRangeTotal(header: String?): Long? {
            if (header.isNullOrBlank()) return null
            // Takes the text after the last slash: bytes 0-0/52428800 gives 52428800, while an
            // unknown total "*" gives null.
            val idx = header.lastIndexOf('/')
            if (idx < 0) return null
            val total = header.substring(idx + 1).trim()
            if (total == "*") return null
            return total.toLongOrNull()
        }

        /** 从 apiExt / Content-Type / URL 推断扩展名 */
        private fun inferExt(
            contentType: String?,
            url: String,
            apiExt: String?,
        ): String? {
            // Order of precedence: an explicit apiExt wins, then a Content-Type prefix, then the
            // suffix of the URL path. startsWith accepts parameters such as "video/mp4;
            // codecs=...", but matching is case-sensitive.
            if (!apiExt.isNullOrBlank()) return apiExt.lowercase()
            if (contentType != null) {
                when {
                    contentType.startsWith("video/mp4") -> return "mp4"
                    contentType.startsWith("video/quicktime") -> return "mov"
                    contentType.startsWith("video/webm") -> return "webm"
                    contentType.startsWith("video/x-m4v") -> return "m4v"
                    contentType.startsWith("image/jpeg") -> return "jpg"
                    contentType.startsWith("image/png") -> return "png"
                    contentType.startsWith("image/webp") -> return "webp"
                    contentType.startsWith("image/gif") -> return "gif"
                    contentType.startsWith("audio/mpeg") -> return "mp3"
                    contentType.startsWith("audio/aac") -> return "aac"
                    contentType.startsWith("audio/mp4") -> return "m4a"
                    contentType.startsWith("audio/x-m4a") -> return "m4a"
                    contentType.startsWith("audio/m4a") -> return "m4a"
                    contentType.startsWith("video/x-matroska") -> return "mkv"
                    contentType.startsWith("video/3gpp") -> return "3gp"
                    contentType.startsWith("audio/ogg") -> return "ogg"
                    contentType.startsWith("application/ogg") -> return "ogg"
                    contentType.startsWith("audio/opus") -> return "opus"
                    contentType.startsWith("audio/wav") -> return "wav"
                    contentType.startsWith("audio/x-wav") -> return "wav"
                    contentType.startsWith("audio/wave") -> return "wav"
                    contentType.startsWith("audio/flac") -> return "flac"
                    contentType.startsWith("audio/x-flac") -> return "flac"
                    contentType.startsWith("audio/webm") -> return "weba"
                }
            }
            // URL.path leaves out the query string; a URL that cannot be parsed falls back to the
            // raw string.
            val path = try {
                java.net.URL(url).path
            } catch (_: Throwable) {
                url
            }
            val dot = path.lastIndexOf('.')
            // The dot must not be the last character, and the extension is limited to 6
            // characters: /v/clip.MP4 gives mp4, while /v/file.download gives null.
            if (dot >= 0 && dot < path.length - 1) {
                val ext = path.substring(dot + 1).lowercase()
                if (ext.length <= 6) return ext
            }
            return null
        }

        private fun buildFinalName(isMulti: Boolean, streamKey: String, ext: String?): String {
            // Single tasks are named download.<ext>; multi tasks use the stream key, giving
            // video.mp4 and audio.m4a side by side. With no extension, the bare base name is used.
            val base = if (isMulti) streamKey else "download"
            return if (ext != null) "$base.$ext" else base
        }

        /**
         * 沿 cause chain 收集异常节点，上限 10 防御循环。
         */
        private fun causeChain(t: Throwable?): List<Throwable> {
            val out = mutableListOf<Throwable>()
            var cur: Throwable? = t
            var guard = 0
            // The cap of 10 stops a cause chain that loops back on itself from running forever.
            while (cur != null && guard < 10) {
                out.add(cur); cur = cur.cause; guard++
            }
            return out
        }

        /**
         * Raw 错误信息归一化为 errorCode。
         * 优先级：
         * 1. "HTTP NNN" 数字匹配 5xx→ERR_SERVER / 403,401→ERR_AUTH / 404,410→ERR_GONE / 429→ERR_RATE_LIMIT
         * 2. cause chain 中的本地错误（磁盘满 / 网络）
         */
        internal fun classifyError(t: Throwable): String? {
            // Only the top-level message is searched for a status. It is lowercased so that "HTTP
            // 503" matches the lowercase pattern.
            val msg = t.message?.lowercase(Locale.ROOT) ?: ""

            // --- 高优先级：HTTP 状态码 ---
            val httpMatch = Regex("http (\\d{3})").find(msg)
            if (httpMatch != null) {
                // Any status match decides the result, even null for codes such as 400, so the
                // local-error checks never run in that case.
                return when (httpMatch.groupValues[1].toIntOrNull() ?: -1) {
                    in 500..599 -> "ERR_SERVER"
                    403, 401 -> "ERR_AUTH"
                    404, 410 -> "ERR_GONE"
                    429 -> "ERR_RATE_LIMIT"
                    else -> null
                }
            }

            val causes = causeChain(t)

            // --- 本地磁盘错误（cause chain 优先，其次 message）---
            if (causes.any { it is InsufficientSpaceException }) return "ERR_DISK_FULL"
            // Catches ENOSPC from the OS wrapped anywhere in the cause chain.
            if (causes.any { it is ErrnoException && it.errno == OsConstants.ENOSPC }) return "ERR_DISK_FULL"
            // Falls back to the message text for errors that mention a full disk only in words.
            if (msg.contains("enospc") || msg.contains("no space")) return "ERR_DISK_FULL"

            // --- 网络错误：超时 / DNS / 断连 / SSL ---
            if (causes.any {
                    // InterruptedIOException also covers socket timeouts, since
                    // SocketTimeoutException extends it.
                    it is InterruptedIOException ||
                        it is UnknownHostException ||
                        it is SocketException ||
                        it is SSLException
                }
            ) {
                return "ERR_NETWORK"
            }

            return null
        }
    }
}
