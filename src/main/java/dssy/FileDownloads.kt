package dssy

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.zenratix.dashen.bean.DownloadingSubState
import com.zenratix.dashen.downloader.DownloadListener
import com.zenratix.dashen.downloader.DownloadRequest
import com.zenratix.dashen.downloader.TaskManager
import com.zenratix.dashen.service.impl.`FileDownloadServiceImpl$addCallback$1$1`
import com.zenratix.dashen.service.impl.`FileDownloadServiceImpl$addGlobalCallback$1$1`
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The callbacks of the download service are kept per url and file. */
data class CallbackKey(val url: String, val filePath: String)

/** Told on the main thread how one file's download goes; [error] is null once it is complete. */
interface FileDownloadCallback {
    fun onProgress(url: String, filePath: String, downloadedBytes: Long, totalBytes: Long)
    fun onFinish(url: String, filePath: String, error: String?)
}

/** Downloads single files through the app's downloader, telling the callbacks kept per url and file. */
class FileDownloadServiceImpl(private val context: Context) {
    @JvmField val callbacks = ConcurrentHashMap<CallbackKey, CopyOnWriteArrayList<FileDownloadCallback>>()
    @JvmField val globalCallbacks = CopyOnWriteArrayList<FileDownloadCallback>()
    private val main = Handler(Looper.getMainLooper())

    fun addCallback(owner: LifecycleOwner, url: String, filePath: String, callback: FileDownloadCallback) {
        callbacks.getOrPut(CallbackKey(url, filePath)) { CopyOnWriteArrayList() }.add(callback)
        owner.lifecycle.addObserver(`FileDownloadServiceImpl$addCallback$1$1`(this, url, filePath, callback))
    }

    fun addGlobalCallback(owner: LifecycleOwner, callback: FileDownloadCallback) {
        globalCallbacks.add(callback)
        owner.lifecycle.addObserver(`FileDownloadServiceImpl$addGlobalCallback$1$1`(this, callback))
    }

    fun download(url: String, filePath: String) {
        val request = DownloadRequest(filePath.hashCode().toString(), url, filePath, File(context.cacheDir, "file_downloads"))
        TaskManager(request, object : DownloadListener {
            override fun onBegin(request: DownloadRequest, totalBytes: Long, mimeType: String) {}

            override fun onProgress(
                request: DownloadRequest, downloadedBytes: Long, totalBytes: Long, progress: Long,
                downloadedBytesPerSecond: Long, subState: DownloadingSubState
            ) = each(url, filePath) { it.onProgress(url, filePath, downloadedBytes, totalBytes) }

            override fun onFailed(request: DownloadRequest, failedMsg: String?) =
                each(url, filePath) { it.onFinish(url, filePath, failedMsg ?: "failed") }

            override fun onCompleted(request: DownloadRequest) = each(url, filePath) { it.onFinish(url, filePath, null) }

            override fun onPause(request: DownloadRequest) {}
        }, context).start()
    }

    private fun each(url: String, filePath: String, call: (FileDownloadCallback) -> Unit) {
        main.post {
            globalCallbacks.forEach(call)
            callbacks[CallbackKey(url, filePath)]?.forEach(call)
        }
    }
}
