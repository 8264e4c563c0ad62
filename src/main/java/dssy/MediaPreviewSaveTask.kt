/*
 * Saves the previewed file through SaveMediaUtil using the activity's path and media type, then
 * returns to the UI thread to hide the loading dialog and toast the outcome. Any exception becomes
 * the failure message instead of escaping.
 */
package dssy

import android.net.Uri
import android.widget.Toast
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.R
import com.zenratix.dashen.bean.MediaType
import com.zenratix.dashen.savemedia.SaveMediaUtil
import com.zenratix.dashen.ui.activity.MediaPreviewActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Saves the previewed file to the gallery (runs on a background dispatcher) and records the time of
 * the save under MARK / LAST_SAVE_TIME, which MediaPreviewActivity.checkDailyLimit reads.
 */
class MediaPreviewSaveTask(val activity: MediaPreviewActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val file = File(activity.mVideoFilePath)
        val message = try {
            // The type string is upper-cased into the enum, so video becomes VIDEO; an unknown
            // type throws and is reported as a failure.
            SaveMediaUtil.saveMedia(activity, Uri.fromFile(file), MediaType.valueOf(activity.mMediaType.uppercase()),
                file.nameWithoutExtension, file.extension, null, false)
            // Reached only when saveMedia returned normally.
            MMKV.mmkvWithID("MARK").encode("LAST_SAVE_TIME", System.currentTimeMillis())
            activity.getString(R.string.vt_saved)
        } catch (e: Exception) {
            activity.getString(R.string.vt_failed, e.message)
        }
        activity.runOnUiThread {
            activity.hideLoading()
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
