/*
 * Loads square thumbnails for grid cells off the main thread and keeps decoded bitmaps in an
 * in-memory LRU cache keyed by media id. bind cancels any pending load for the view, tags the view
 * with the item id, and shows a cached bitmap at once when there is one. On a miss it starts a
 * coroutine on a capped IO dispatcher and applies the result on the main thread only if the view's
 * tag still matches. cancel stops both the coroutine and the platform cancellation signal for a
 * view.
 */
package expo.modules.photospicker.grid

import android.content.ContentResolver
import android.graphics.Bitmap
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 带内存缓存的缩略图加载器，带滚动取消。
 */
class ThumbnailLoader(
    private val resolver: ContentResolver,
    private val scope: CoroutineScope,
) {
    companion object {
        val R_TAG = R.id.pp_tag_thumb_id
        /**
         * The budget is in kilobytes and is one eighth of the max heap, so a 256 MB heap gives
         * 262144 KB / 8 = 32768 KB.
         */
        private fun cacheSizeKb() = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8
        /**
         * At most four thumbnail decodes run at once.
         */
        private val io = Dispatchers.IO.limitedParallelism(4)
    }

    private val memCache = object : LruCache<Long, Bitmap>(cacheSizeKb()) {
        // The size is counted in KB to match the budget, so a 256x256 ARGB_8888 bitmap (262144
        // bytes) counts as 256.
        override fun sizeOf(key: Long, value: Bitmap) = value.byteCount / 1024
    }

    // WeakHashMap 让回收的格子自动释放引用
    private val jobs = WeakHashMap<ImageView, Job>()
    private val signals = WeakHashMap<ImageView, CancellationSignal>()

    internal fun bind(target: ImageView, item: MediaItem, kind: MediaKind, sizePx: Int) {
        // An earlier load for this recycled view must stop before the tag is overwritten.
        cancel(target)
        target.setTag(R_TAG, item.id)
        target.scaleType = ImageView.ScaleType.CENTER_CROP

        memCache.get(item.id)?.let {
            target.setImageBitmap(it)
            return
        }
        // 未命中：在覆盖旧缩略图前先清掉，避免回收格子残留
        target.setImageDrawable(null)

        val signal = CancellationSignal()
        // The signal is kept per view so cancel can abort loadThumbnail on API 29 and above.
        signals[target] = signal
        jobs[target] = scope.launch(io) {
            // Any exception, including one thrown when the signal is cancelled, becomes a null
            // bitmap.
            val bmp = runCatching {
                when {
                    // API 29+ asks for a sizePx square. Older versions use MINI_KIND thumbnails
                    // chosen by kind and ignore sizePx and the signal.
                    Build.VERSION.SDK_INT >= 29 ->
                        resolver.loadThumbnail(item.contentUri, Size(sizePx, sizePx), signal)
                    kind == MediaKind.VIDEO ->
                        MediaStore.Video.Thumbnails.getThumbnail(
                            resolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    else ->
                        MediaStore.Images.Thumbnails.getThumbnail(
                            resolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                }
            }.getOrNull()
            // The bitmap is cached even if the view was rebound, so a later bind for the same id
            // gets a cache hit.
            bmp?.let { memCache.put(item.id, it) }
            withContext(Dispatchers.Main) {
                // 若已滚出视口并被复用，则丢弃
                if (target.getTag(R_TAG) != item.id) return@withContext
                // A null result shows the placeholder only when the load was not cancelled, so a
                // cancelled cell stays blank.
                if (bmp != null) {
                    target.setImageBitmap(bmp)
                } else if (!signal.isCanceled) {
                    // 加载失败，显示占位图
                    target.scaleType = ImageView.ScaleType.CENTER
                    target.setImageResource(R.drawable.pp_ic_broken)
                }
            }
        }
    }

    fun cancel(target: ImageView) {
        jobs.remove(target)?.cancel()
        // Both entries are removed so a later bind starts with fresh handles.
        signals.remove(target)?.let { runCatching { it.cancel() } }
    }

}
