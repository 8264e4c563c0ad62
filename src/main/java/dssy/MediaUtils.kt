@file:JvmName("MediaUtils")
@file:JvmMultifileClass

package dssy

import android.app.Activity
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.syanpicker.GlideEngine
import java.io.File

/** The extra under which a screen gets the media picked for it. */
const val LOCAL_MEDIA_EXTRA = "LOCAL_MEDIA_EXTRA"

/** The media picked for this screen (its intent's [LOCAL_MEDIA_EXTRA]), null without one. */
fun Activity.getSelectedMedia(): LocalMedia? = intent.getParcelableExtra(LOCAL_MEDIA_EXTRA)

/** The media's content:// or file:// URI. */
fun LocalMedia.toMediaUri(): Uri {
    val path = path
    return if (path.startsWith("content:") || path.startsWith("file:")) Uri.parse(path)
    else Uri.fromFile(File(realPath ?: path))
}

/** Picks one image or video ([mimeType]: a SelectMimeType) from the gallery through PictureSelector. */
fun FragmentActivity.pickMedia(mimeType: Int, callback: OnResultCallbackListener<LocalMedia>) {
    PictureSelector.create(this)
        .openGallery(mimeType)
        .setImageEngine(GlideEngine.createGlideEngine())
        .isDisplayCamera(false)
        .setSelectionMode(SelectModeConfig.SINGLE)
        .forResult(callback)
}
