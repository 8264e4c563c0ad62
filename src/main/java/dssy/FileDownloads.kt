package dssy

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The callbacks of the download services are kept per url and file. */
data class CallbackKey(val url: String, val filePath: String)

/** A callback of the file download service (service/impl's lifecycle observers remove it). */
interface FileDownloadCallback

/**
 * The file download service's callbacks, per url and file and global, that service/impl's lifecycle
 * observers drop when their owner is destroyed. No screen downloads through it.
 */
class FileDownloadServiceImpl {
    @JvmField val callbacks = ConcurrentHashMap<CallbackKey, CopyOnWriteArrayList<FileDownloadCallback>>()
    @JvmField val globalCallbacks = CopyOnWriteArrayList<FileDownloadCallback>()
}
