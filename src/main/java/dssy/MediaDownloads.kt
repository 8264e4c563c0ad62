/*
 * Keeps the app's list of media downloads, persisted as JSON in the app's files, drives each one
 * through a TaskManager, and relays its changes to registered callbacks. startDownload adds a task
 * and runs it; the downloader's reports arrive through Listener, are posted to the main thread,
 * applied by update and passed to notify. Within update only status changes rewrite the JSON file,
 * and a report counts only while its TaskManager is still the one registered for the task, so a
 * cancelled run falls silent.
 */
package dssy

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.zenratix.dashen.bean.DownloadingSubState
import com.zenratix.dashen.downloader.DownloadListener
import com.zenratix.dashen.downloader.DownloadRequest
import com.zenratix.dashen.downloader.TaskManager
import com.zenratix.dashen.entity.MediaDownloadTask
import com.zenratix.dashen.service.impl.`MediaDownloadServiceImpl$addCallback$1$1`
import com.zenratix.dashen.service.impl.`MediaDownloadServiceImpl$addGlobalCallback$1$1`
import java.io.File
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Told on the main thread of each change of a media download (progress, status, removal). */
fun interface MediaDownloadCallback {
    fun onDownloadChanged(task: MediaDownloadTask)
}

/** The native screens' downloads: what they saved from a link, kept until deleted. */
interface MediaDownloadService {
    val downloads: List<MediaDownloadTask>

    /** Downloads [urls] (one file, or a video and its audio to merge) as one media file. */
    fun startDownload(
        urls: List<String>, displayName: String, mediaType: String, mediaExt: String,
        headers: Map<String, String>?, previewUrl: String?
    ): MediaDownloadTask

    /** Downloads that were running when the app last stopped are marked failed. */
    fun refreshDownloads()
    fun restartDownload(task: MediaDownloadTask)
    fun deleteDownload(task: MediaDownloadTask)
    /**
     * Registers interest in one download, identified by its first URL and its file path.
     */
    fun addCallback(owner: LifecycleOwner, url: String, filePath: String, callback: MediaDownloadCallback)
    fun addGlobalCallback(owner: LifecycleOwner, callback: MediaDownloadCallback)
}

/**
 * Runs each download through the app's downloader (TaskManager: one file, or audio and video then
 * merged by ffmpeg), and keeps the list in the app's files (media_downloads.json).
 */
class MediaDownloadServiceImpl(private val context: Context) : MediaDownloadService {
    /**
     * Keyed by first URL and file path; public so the lifecycle observer classes created in
     * addCallback and addGlobalCallback can reach them.
     */
    @JvmField val callbacks = ConcurrentHashMap<CallbackKey, CopyOnWriteArrayList<MediaDownloadCallback>>()
    @JvmField val globalCallbacks = CopyOnWriteArrayList<MediaDownloadCallback>()
    private val gson = Gson()
    private val store = File(context.filesDir, "media_downloads.json")
    private val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
    private val tmpDir = File(context.cacheDir, "media_downloads")
    /**
     * Maps a task id to its running TaskManager; a task without an entry is not running in this
     * process.
     */
    private val managers = ConcurrentHashMap<Int, TaskManager>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read from the JSON store once at construction; after that, each access to the list itself is
     * made under its lock.
     */
    private val tasks: MutableList<MediaDownloadTask> =
        if (store.exists()) gson.fromJson(store.readText(), Array<MediaDownloadTask>::class.java).toMutableList()
        else mutableListOf()

    /**
     * A snapshot, so callers and save can iterate while tasks change.
     */
    override val downloads: List<MediaDownloadTask>
        get() = synchronized(tasks) { tasks.toList() }

    override fun startDownload(
        urls: List<String>, displayName: String, mediaType: String, mediaExt: String,
        headers: Map<String, String>?, previewUrl: String?
    ): MediaDownloadTask {
        // The next id is the largest existing id plus one, or 1 for an empty list: ids 3 and 7
        // give 8.
        val id = synchronized(tasks) { (tasks.maxOfOrNull { it.id } ?: 0) + 1 }
        val file = File(dir, "${displayName}_$id.$mediaExt")
        val now = Date()
        val task = MediaDownloadTask(
            id, gson.toJson(urls), displayName, file.path, Uri.fromFile(file).toString(),
            preview_image_url = previewUrl, duration = 0, file_download_task_ids = null, is_separate = urls.size > 1,
            http_headers = headers?.let { gson.toJson(it) }, media_type = mediaType, media_ext = mediaExt,
            child_media_config_list = "[]", status = STATUS_WAITING, error_reason = null, create_time = now, modify_time = now
        )
        // Not saved here; the JSON file gets the task at its first status change.
        synchronized(tasks) { tasks += task }
        run(task)
        return task
    }

    override fun refreshDownloads() {
        for (task in downloads) {
            // Right after start no manager exists, so every waiting, downloading or merging task
            // left from an earlier run becomes failed; paused tasks keep their status.
            if (task.status in LIVE && !managers.containsKey(task.id)) {
                update(task, STATUS_FAILED) { it.setErrorReason("interrupted") }
            }
        }
    }

    override fun restartDownload(task: MediaDownloadTask) {
        // Removing the manager first makes its pending reports fail the identity check in post;
        // run then registers a new one.
        managers.remove(task.id)?.cancel()
        File(task.file_path).delete()
        update(task, STATUS_WAITING) {
            it.progress = 0
            it.downloaded_size = 0
            it.setErrorReason(null)
        }
        run(task)
    }

    override fun deleteDownload(task: MediaDownloadTask) {
        // Same cancellation as restart; the task is then dropped, and listeners are told once more
        // with its last status.
        managers.remove(task.id)?.cancel()
        File(task.file_path).delete()
        synchronized(tasks) { tasks.remove(task) }
        save()
        notify(task)
    }

    override fun addCallback(owner: LifecycleOwner, url: String, filePath: String, callback: MediaDownloadCallback) {
        callbacks.getOrPut(CallbackKey(url, filePath)) { CopyOnWriteArrayList() }.add(callback)
        owner.lifecycle.addObserver(`MediaDownloadServiceImpl$addCallback$1$1`(this, url, filePath, callback))
    }

    override fun addGlobalCallback(owner: LifecycleOwner, callback: MediaDownloadCallback) {
        globalCallbacks.add(callback)
        owner.lifecycle.addObserver(`MediaDownloadServiceImpl$addGlobalCallback$1$1`(this, callback))
    }

    /**
     * The task's urls are stored as a JSON array; two or more URLs use the two-source request with
     * the first two, and one URL uses the single-file form.
     */
    private fun run(task: MediaDownloadTask) {
        val urls = gson.fromJson(task.urls, Array<String>::class.java)
        dir.mkdirs()
        val request =
            if (urls.size > 1) DownloadRequest(task.id.toString(), urls[0], task.file_path, urls[1], task.media_ext, tmpDir)
            else DownloadRequest(task.id.toString(), urls[0], task.file_path, tmpDir)
        task.getHeadersMap().forEach { (key, value) -> request.addHeader(key, value) }
        val listener = Listener(task)
        val manager = TaskManager(request, listener, context)
        // TaskManager needs the listener first, so the listener learns its manager afterwards;
        // post reads this field only when its runnable runs on the main thread.
        listener.manager = manager
        managers[task.id] = manager
        manager.start()
    }

    /** The downloader's reports, applied to the task on the main thread. */
    private inner class Listener(private val task: MediaDownloadTask) : DownloadListener {
        var manager: TaskManager? = null

        override fun onBegin(request: DownloadRequest, totalBytes: Long, mimeType: String) =
            post(STATUS_DOWNLOADING) { it.media_file_size = totalBytes }

        /**
         * Audio or video downloading counts as downloading; any other sub-state is shown as
         * merging.
         */
        override fun onProgress(
            request: DownloadRequest, downloadedBytes: Long, totalBytes: Long, progress: Long,
            downloadedBytesPerSecond: Long, subState: DownloadingSubState
        ) = post(if (subState == DownloadingSubState.AUDIO_DOWNLOADING || subState == DownloadingSubState.VIDEO_DOWNLOADING) STATUS_DOWNLOADING else STATUS_MERGING) {
            it.downloaded_size = downloadedBytes
            it.progress = progress.toInt()
            it.download_speed = downloadedBytesPerSecond
        }

        override fun onFailed(request: DownloadRequest, failedMsg: String?) = post(STATUS_FAILED) {
            managers.remove(it.id)
            it.setErrorReason(failedMsg)
        }

        override fun onCompleted(request: DownloadRequest) = post(STATUS_SUCCESS) {
            managers.remove(it.id)
            it.progress = 100
            it.media_file_size = File(it.file_path).length()
            it.downloaded_size = it.media_file_size
        }

        override fun onPause(request: DownloadRequest) = post(STATUS_PAUSED) {}

        private fun post(status: Int, change: (MediaDownloadTask) -> Unit) {
            // a cancelled download (deleted or restarted) reports no more
            main.post { if (managers[task.id] === manager) update(task, status, change) }
        }
    }

    private fun update(task: MediaDownloadTask, status: Int, change: (MediaDownloadTask) -> Unit) {
        // Progress ticks keep the status, so they notify without rewriting the JSON file;
        // transitions such as downloading to success save.
        val statusChanged = task.status != status
        change(task)
        task.status = status
        task.modify_time = Date()
        if (statusChanged) save()
        notify(task)
    }

    private fun notify(task: MediaDownloadTask) {
        globalCallbacks.forEach { it.onDownloadChanged(task) }
        // Finds the per-download callbacks by first URL and file path, which must match what
        // addCallback was given.
        callbacks[CallbackKey(gson.fromJson(task.urls, Array<String>::class.java)[0], task.file_path)]?.forEach { it.onDownloadChanged(task) }
    }

    private fun save() {
        store.writeText(gson.toJson(downloads))
    }

    companion object {
        const val STATUS_WAITING = 0
        const val STATUS_DOWNLOADING = 1
        const val STATUS_MERGING = 4
        const val STATUS_PAUSED = 5
        const val STATUS_FAILED = 9
        const val STATUS_SUCCESS = 10
        /**
         * States that need a live TaskManager; refreshDownloads fails any of these that has none.
         */
        private val LIVE = setOf(STATUS_WAITING, STATUS_DOWNLOADING, STATUS_MERGING)
    }
}
