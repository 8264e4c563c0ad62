package dssy

import com.blankj.utilcode.util.EncryptUtils
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.ModifyMD5Activity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Shows the picked file's MD5, struck through, as the original (runs on a background dispatcher). */
class ModifyMd5LoadTask(val activity: ModifyMD5Activity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val md5 = EncryptUtils.encryptMD5File2String(MediaToolRunner.sourcePath(activity.mLocalMedia)).lowercase()
        activity.runOnUiThread { activity.mBinding.tvOriginalPrice.text = activity.getString(R.string.vt_old_md5, md5) }
    }
}

/**
 * Writes a copy of the picked file with a few bytes appended (the time, so each run differs), which
 * gives it a new MD5 and leaves the media playable, then shows the new MD5.
 */
class ModifyMd5Task(val activity: ModifyMD5Activity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val source = java.io.File(MediaToolRunner.sourcePath(activity.mLocalMedia))
        val output = MediaToolRunner.output(activity, source.extension.ifEmpty { "mp4" })
        source.copyTo(output, overwrite = true)
        output.appendText(System.currentTimeMillis().toString())
        val md5 = EncryptUtils.encryptMD5File2String(output).lowercase()
        activity.runOnUiThread {
            activity.mOutputFile = output
            activity.mBinding.tvNewMd5.text = activity.getString(R.string.vt_new_md5, md5)
            activity.hideLoading()
        }
    }
}
