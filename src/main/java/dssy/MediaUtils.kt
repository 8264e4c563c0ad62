@file:JvmName("MediaUtils")
@file:JvmMultifileClass

package dssy

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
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

/** Thumbnails of the picker, through Glide. */
private val imageEngine = object : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) {
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }
}

/** Picks one image or video ([mimeType]: a SelectMimeType) from the gallery through PictureSelector. */
fun FragmentActivity.pickMedia(mimeType: Int, callback: OnResultCallbackListener<LocalMedia>) {
    PictureSelector.create(this)
        .openGallery(mimeType)
        .setImageEngine(imageEngine)
        .isDisplayCamera(false)
        .setSelectionMode(SelectModeConfig.SINGLE)
        .forResult(callback)
}
