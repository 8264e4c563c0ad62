/*
 * Lets JS pick images or videos through the system photo picker, or through a grid picker when the
 * system one is unavailable or fails to start. Each picked item is copied into the cache, and the
 * result is returned as a list of bundles with uri, file name, width, height and duration. Copy
 * progress is reported through three events. The copy loop polls a volatile flag that
 * cancelPickMedia sets. An inFlight flag rejects overlapping pickMedia calls, and the launchers
 * must be registered in RegisterActivityContracts before pickMedia can use them.
 */
package expo.modules.photospicker

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.os.bundleOf
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * PhotosPicker 原生模块：优先使用系统照片选择器，不可用或无法启动时回退到自绘网格选择器；
 * 选中的媒体逐个拷贝到缓存后，以资源信息列表返回给 JS。
 */
class PhotosPickerModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Allows one pick at a time. The outer finally clears it, so a thrown error or a user cancel
   * still frees the module for the next call.
   */
  private var inFlight = false
  /**
   * Marked volatile because cancelPickMedia writes it from a separate call while the copy loop
   * reads it through the shouldCancel lambda.
   */
  @Volatile private var cancelRequested = false

  private lateinit var systemLauncher: AppContextActivityResultLauncher<SystemPickerInput, PickerRawResult>
  private lateinit var gridLauncher: AppContextActivityResultLauncher<GridPickerInput, PickerRawResult>

  override fun definition() = ModuleDefinition {
    Name("PhotosPicker")

    Events("onPickerCopyStart", "onPickerCopyProgress", "onPickerCopyEnd")

    // 只翻一个跨线程可见的标志位，由 MediaCopier.copyToCache 的 shouldCancel 回调轮询
    AsyncFunction("cancelPickMedia") { cancelRequested = true }

    // 注册系统选择器与自绘网格选择器的 Activity Result 启动器
    RegisterActivityContracts {
      // The callbacks are empty because pickMedia reads each result from the value that the
      // suspending launch returns.
      systemLauncher = registerForActivityResult(SystemPickerContract(this@PhotosPickerModule)) { _, _ -> }
      gridLauncher = registerForActivityResult(GridPickerContract()) { _, _ -> }
    }

    AsyncFunction("pickMedia") Coroutine { options: PickMediaOptions ->
      if (inFlight) throw CodedException("ERR_PICKER_BUSY", "已有一次媒体选择正在进行中", null)
      inFlight = true
      try {
        // 在 IO 线程上异步执行缓存清理，不等待其完成
        CoroutineScope(Dispatchers.IO).launch { MediaCopier.sweep(context) }

        val kind = MediaKind.from(options.mediaType)
        // A limit below one is raised to one. For example, a selectionLimit of 0 or -3 both become
        // 1.
        val limit = options.selectionLimit.coerceAtLeast(1)
        val theme = PickerThemeColors.from(options.theme)

        val result = if (PickerCapabilities.isSystemPickerAvailable(context)) {
          try {
            // Only ActivityNotFoundException falls back to the grid. Any other exception from the
            // launch propagates to JS.
            systemLauncher.launch(SystemPickerInput(options.mediaType, limit))
          } catch (e: ActivityNotFoundException) {
            // 系统选择器无法启动 → 回退到自绘网格
            launchGrid(kind, limit, theme)
          }
        } else {
          launchGrid(kind, limit, theme)
        }

        when (result) {
          // 用户取消：不发任何事件，返回 null
          is PickerRawResult.Cancelled -> null
          is PickerRawResult.Picked -> {
            sendEvent("onPickerCopyStart")
            // The flag is reset only after picking ends. Any cancelPickMedia call made before this
            // point is discarded and does not abort the copy.
            cancelRequested = false
            val assets = ArrayList<Bundle>()
            // 拷贝中途出错时同样发 onPickerCopyEnd，再把异常抛出
            try {
              // Items are copied one after another, in picker order. An exception from any copy
              // leaves the assets gathered so far unreturned.
              result.items.forEachIndexed { index, item ->
                val file = MediaCopier.copyToCache(context, item.uri, item.displayName, kind, index, { cancelRequested }) { progress ->
                  sendEvent("onPickerCopyProgress", bundleOf("progress" to progress))
                }
                assets.add(toAssetBundle(file, item.displayName, kind))
              }
            } finally {
              sendEvent("onPickerCopyEnd")
            }
            assets
          }
        }
      } finally {
        inFlight = false
      }
    }
  }

  // 先申请读取权限，再启动自绘网格选择器
  private suspend fun launchGrid(kind: MediaKind, limit: Int, theme: PickerThemeColors): PickerRawResult {
    // A denial rejects the call with ERR_PERMISSION_DENIED instead of returning null the way a
    // user cancel does.
    if (!askReadPermission(kind)) throw CodedException("ERR_PERMISSION_DENIED", "相册访问权限被拒绝", null)
    return gridLauncher.launch(GridPickerInput(if (kind == MediaKind.VIDEO) "video" else "image", limit, theme))
  }

  private suspend fun askReadPermission(kind: MediaKind): Boolean {
    // On API 33 and later, only the permission for the requested media type is asked for. Older
    // versions use READ_EXTERNAL_STORAGE for both kinds.
    val perm = if (Build.VERSION.SDK_INT >= 33) {
      if (kind == MediaKind.VIDEO) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_IMAGES
    } else Manifest.permission.READ_EXTERNAL_STORAGE

    // With no permissions module available, access counts as denied.
    val permissions = appContext.permissions ?: return false
    // 挂起等待权限回调
    return suspendCancellableCoroutine { cont ->
      permissions.askForPermissions(object : PermissionsResponseListener {
        override fun onResult(results: MutableMap<String, PermissionsResponse>) {
          // A missing entry for the permission counts as not granted.
          val granted = results[perm]?.status == PermissionsStatus.GRANTED
          cont.resume(granted)
        }
      }, perm)
    }
  }

  // 按媒体类型读取宽高/时长，组装返回给 JS 的资源信息
  private fun toAssetBundle(file: File, displayName: String?, kind: MediaKind): Bundle {
    val meta = if (kind == MediaKind.VIDEO) MediaMetadata.forVideo(file) else MediaMetadata.forImage(file)
    return bundleOf(
      "uri" to "file://${file.absolutePath}",
      "fileName" to displayName,
      "width" to meta.width,
      "height" to meta.height,
      "durationMs" to meta.durationMs,
    )
  }
}
