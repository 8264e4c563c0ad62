/*
 * Copies content URIs into files named picked-<ms>-<index>.<ext> under cacheDir/photos-picker, and
 * sweep later deletes those whose embedded timestamp is more than two days old. copyToCache runs
 * on the IO dispatcher: it picks an extension, copies in chunks with a cancel check and throttled
 * progress per chunk, and on any failure deletes the partial file before mapping the error to
 * ERR_PICKER_CANCELLED, ERR_DISK_FULL or ERR_COPY_FAILED. Coroutine cancellation is rethrown
 * unchanged. The filename format is the shared contract between copyToCache and copyTimestampMs,
 * so changing one without the other stops sweep from recognising copies.
 */
package expo.modules.photospicker

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把 picker 返回的 content:// URI 复制到自管 cacheDir、产出绝对路径，
 * 并完成 ERR_DISK_FULL / ERR_COPY_FAILED 的错误映射。复制在 Dispatchers.IO 上进行。
 */
internal object MediaCopier {
  // 缓存自管目录名（位于 cacheDir 下）。
  private const val DIR_NAME = "photos-picker"

  // sweep 保留窗口：文件名时间戳早于此窗口的副本被清理。
  private const val SWEEP_MAX_AGE_MS = 2L * 24 * 60 * 60 * 1000 // 2 天

  /** 自管目录（不会自动创建）。 */
  fun targetDir(context: Context): File = File(context.cacheDir, DIR_NAME)

  /**
   * 把单个 URI 内容复制到自管 cacheDir 下一个新文件，返回该绝对路径文件。
   *
   * - 文件名：`picked-<毫秒>-<index>.<ext>` —— sweep 按文件名编码的时间戳判定过期。
   *   扩展名见 resolveExtension。
   * - 用 NIO FileChannel.transferFrom 分块拷贝（不一次性载入堆）。
   * - 任一异常先删除本次半截文件再抛出。磁盘满映射为 ERR_DISK_FULL，
   *   取消（shouldCancel 返回 true）映射为 ERR_PICKER_CANCELLED。
   */
  // 单次 transferFrom 块大小（4 MiB），决定取消与进度检查的粒度。
  private const val COPY_CHUNK_BYTES = 4L * 1024 * 1024

  /**
   * Callers copying several items should pass distinct indexes, because two calls with the same
   * index in the same millisecond get the same filename and FileOutputStream truncates the
   * existing file.
   */
  suspend fun copyToCache(
    context: Context,
    source: Uri,
    displayName: String?,
    kind: MediaKind,
    index: Int,
    shouldCancel: () -> Boolean = { false },
    onProgress: ((Double) -> Unit)? = null,
  ): File = withContext(Dispatchers.IO) {
    val dir = targetDir(context)
    // Needed because targetDir never creates the directory.
    dir.mkdirs()
    val ext = resolveExtension(context, source, displayName, kind)
    // The timestamp must come straight after "picked-" because copyTimestampMs reads the text up
    // to the next '-'.
    val target = File(dir, "picked-${System.currentTimeMillis()}-$index.$ext")
    try {
      // use accepts a null descriptor; the null check then throws a CodedException, which the
      // catch below handles by deleting target (a no-op if it was never created) and rethrowing.
      context.contentResolver.openFileDescriptor(source, "r").use { pfd ->
        if (pfd == null) {
          throw CodedException("ERR_COPY_FAILED", "无法打开所选媒体（${source.scheme}）", null)
        }
        java.io.FileInputStream(pfd.fileDescriptor).channel.use { inChan ->
          java.io.FileOutputStream(target).channel.use { outChan ->
            val size = inChan.size()
            // position is both the write offset in outChan and the byte count copied so far;
            // transferFrom reads from inChan's own position, which advances with each call.
            var position = 0L
            // 进度节流锚点。
            var lastProgressAt = 0L
            // transferFrom 可能单次传少于请求量：循环补齐剩余，每次迭代先检查取消。
            while (position < size) {
              // Cancellation is only noticed between chunks, so it can lag by up to one 4 MiB
              // transfer.
              if (shouldCancel()) throw ImportCancelledException()
              // For a 10 MiB file the chunks requested are 4, 4 and 2 MiB.
              val chunk = minOf(COPY_CHUNK_BYTES, size - position)
              val transferred =
                outChan.transferFrom(inChan, position, chunk)
              // A zero return leaves position short of size, so the check after the loop turns it
              // into an IOException and then ERR_COPY_FAILED.
              if (transferred <= 0) break
              position += transferred
              val now = System.currentTimeMillis()
              // 末批(position >= size)立即报满 1.0 不节流；中途至少间隔 800ms 才上报。
              if (size > 0 && (position >= size || now - lastProgressAt >= 800L)) {
                onProgress?.invoke((position.toDouble() / size).coerceIn(0.0, 1.0))
                lastProgressAt = now
              }
            }
            // 半截保护：transferFrom 过早返回 0 时视为失败。
            if (position < size) {
              throw java.io.IOException("transfer incomplete: $position/$size")
            }
          }
        }
      }
      target
    } catch (e: CancellationException) {
      target.delete()
      throw e
    } catch (e: ImportCancelledException) {
      target.delete()
      throw CodedException("ERR_PICKER_CANCELLED", "已取消导入", e)
    } catch (e: CodedException) {
      // 已映射的错误（如 URI 无法打开）：删半截文件后原样抛出。
      target.delete()
      throw e
    } catch (e: Exception) {
      // 半截文件保护：删除后映射为模块级错误。
      target.delete()
      // ENOSPC anywhere in the cause chain becomes ERR_DISK_FULL; every other failure becomes
      // ERR_COPY_FAILED carrying the original message.
      if (isDiskFull(e)) {
        throw CodedException("ERR_DISK_FULL", "设备存储空间不足，请清理后重试", e)
      }
      throw CodedException("ERR_COPY_FAILED", "媒体文件读取失败：${e.message}", e)
    }
  }

  /**
   * 清理自管目录里文件名时间戳早于保留窗口的副本。best-effort：单文件删不掉仅跳过，
   * 绝不抛（清理失败不阻断主流程）。只扫描 targetDir，不触碰媒体库。
   */
  fun sweep(context: Context) {
    try {
      // With the clock at T, any copy stamped before T − 172,800,000 ms is deleted.
      val cutoff = System.currentTimeMillis() - SWEEP_MAX_AGE_MS
      targetDir(context).listFiles()?.forEach { file ->
        // 按文件名编码的时间戳判定（picked-<毫秒>-<idx>.ext）。
        val ts = copyTimestampMs(file.name)
        // Names without a parseable timestamp give null and are left alone, so files not created
        // by copyToCache survive.
        if (ts != null && ts < cutoff) file.delete()
      }
    } catch (_: Throwable) {
      // best-effort：清理失败不影响主流程。
    }
  }

  /**
   * 从自管副本文件名 `picked-<毫秒>-<idx>.ext` 解析时间戳；非自管命名返回 null。
   */
  private fun copyTimestampMs(name: String): Long? {
    val prefix = "picked-"
    if (!name.startsWith(prefix)) return null
    val rest = name.removePrefix(prefix)
    // "picked-1234-0.mp4" gives rest "1234-0.mp4" and so 1234; "picked-abc.jpg" has no further
    // '-', so the whole rest "abc.jpg" fails to parse and yields null.
    return rest.substringBefore('-').toLongOrNull()
  }

  /**
   * 解析复制目标文件扩展名。优先级：
   * 1. displayName 后缀（1~5 个字符，转小写）。
   * 2. content provider 声明的 MIME → 反查扩展名（ContentResolver.getType）。
   * 3. 按 mediaType 兜底（image→jpg / video→mp4）。
   */
  private fun resolveExtension(
    context: Context,
    uri: Uri,
    displayName: String?,
    kind: MediaKind,
  ): String {
    // "IMG.HEIC" gives "heic"; a name with no dot yields "" and a suffix longer than 5 characters
    // such as "backup" is rejected, both falling through to the MIME lookup.
    displayName?.substringAfterLast('.', "")
      ?.takeIf { it.length in 1..5 }
      ?.let { return it.lowercase() }
    // 按 provider 声明的 MIME 反查扩展名。
    val mime = context.contentResolver.getType(uri)
    if (mime != null) {
      // An unknown MIME type returns null and falls through to the media-kind default.
      android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { return it }
    }
    return if (kind == MediaKind.VIDEO) "mp4" else "jpg"
  }

  // 沿 cause 链识别 ENOSPC（磁盘满）。
  private fun isDiskFull(e: Throwable?): Boolean {
    // Checks the errno on ErrnoException and, as a textual fallback, an "ENOSPC" message on
    // IOException, moving outward through causes until none is left.
    var cur: Throwable? = e
    while (cur != null) {
      if (cur is android.system.ErrnoException &&
        cur.errno == android.system.OsConstants.ENOSPC
      ) return true
      if (cur is java.io.IOException &&
        cur.message?.contains("ENOSPC") == true
      ) return true
      cur = cur.cause
    }
    return false
  }
}
