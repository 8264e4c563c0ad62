/*
 * Listeners and coroutine bodies that drive ImageWatermarkActivity, the screen that lays
 * watermarks over one picked image. LoadImageRoutine decodes the image into activity.bitmap.
 * ApplyColorRoutine and ExportWatermarkRoutine both need that bitmap and do nothing without it.
 * Export draws the editor's overlay, at the image's size, over a copy of the image and saves it to
 * the gallery as a PNG. The seek-bar and colour callbacks restyle the editor's path paint, the
 * selected image watermark or the editor's text view, and each text-view change ends with
 * refreshWatermark. The editor listener opens or closes the image panel and the text input as the
 * selection changes.
 */
package dssy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.animation.Animation
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.zenratix.dashen.R
import com.zenratix.dashen.bean.MediaType
import com.zenratix.dashen.savemedia.SaveMediaUtil
import com.zenratix.dashen.ui.activity.ImageWatermarkActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation

/** What the watermark screen shows of its work. */
interface HostCallbacks {
    fun getHostContext(): Context
    fun onHostReady()
    fun showToast(message: String)
    fun showMessage(message: String, action: DialogCallback?)
}

/**
 * Shorthand for the editor's text view, read afresh through mBinding on each use.
 */
private val ImageWatermarkActivity.text get() = mBinding.watermarkEditor.textView

/**
 * Keeps the colour's red, green and blue bits and puts alpha in the top byte:
 * withAlpha(0xFF336699, 128) gives 0x80336699. Alpha is meant to be 0 to 255, because the shift
 * drops higher bits: 256 gives alpha 0 and 300 gives 44.
 */
private fun withAlpha(color: Int, alpha: Int) = color and 0xFFFFFF or (alpha shl 24)

/**
 * Decodes on the calling thread. The !! throws if the resolver gives no stream, and use closes the
 * stream even when decoding throws.
 */
private fun Context.decodeImage(uri: Uri): Bitmap =
    contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }

/** Loads the picked image: the preview shows it at its own aspect ratio, the editor over it. */
class LoadImageRoutine(private val activity: ImageWatermarkActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    /**
     * The decode runs on the IO dispatcher, and the rest runs back in the caller's context because
     * it touches views. imageUri must be set before this runs, or the !! throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = withContext(Dispatchers.IO) { activity.decodeImage(activity.imageUri!!) }
        // Stored before the preview is touched, because ApplyColorRoutine and
        // ExportWatermarkRoutine return early while this is null.
        activity.bitmap = bitmap
        val preview = activity.mBinding.ivIwmPreview
        val params = preview.layoutParams as ConstraintLayout.LayoutParams
        // A 1080 by 1920 image gives the ratio 1080:1920, so ConstraintLayout sizes the preview to
        // that shape.
        params.dimensionRatio = "${bitmap.width}:${bitmap.height}"
        // Assigning the params back makes the view lay out again with the new ratio; changing the
        // field alone does not request a layout.
        preview.layoutParams = params
        preview.setImageBitmap(bitmap)
    }
}

/** Keeps the path strokes in the image; Confirm also closes the path panel. */
class ApplyColorRoutine(
    private val activity: ImageWatermarkActivity, private val view: View, completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val binding = activity.mBinding
        // Nothing happens until an image has loaded.
        val base = activity.bitmap ?: return
        // the strokes stay as a watermark over the whole image, as the video screen's close keeps them
        binding.watermarkEditor.clearGraffitiAsync(true, Pair(base.width, base.height))
        // The dialog is dismissed whichever view started this. Only the path panel's confirm
        // button also hides the panel.
        activity.dismissDialog()
        if (view == binding.contentIwmPath.ivWmpConfirm) {
            ImageWatermarkActivity.hidePanel(activity, binding.contentIwmPath.root)
        }
    }
}

/** Writes the image with its watermarks, at the image's size, to the gallery. */
class ExportWatermarkRoutine(private val activity: ImageWatermarkActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val base = activity.bitmap ?: return
        // Canvas needs a mutable bitmap, so the overlay goes on an ARGB_8888 copy and
        // activity.bitmap stays as it was loaded.
        val composed = base.copy(Bitmap.Config.ARGB_8888, true)
        // The overlay is asked for at the image's own size and drawn unscaled at the origin, so it
        // covers the copy pixel for pixel.
        Canvas(composed).drawBitmap(activity.mBinding.watermarkEditor.exportBitmap(Pair(base.width, base.height)), 0f, 0f, null)
        // Only the file write and the gallery save are inside the try. An exception there becomes
        // a toast of its message, which is empty when the message is null.
        try {
            withContext(Dispatchers.IO) {
                // The name carries the current millisecond, so later exports do not overwrite
                // earlier ones.
                val file = File(activity.cacheDir, "watermark_${System.currentTimeMillis()}.png")
                // PNG is lossless, so the quality argument of 100 has no effect here.
                file.outputStream().use { composed.compress(Bitmap.CompressFormat.PNG, 100, it) }
                SaveMediaUtil.saveMedia(activity, Uri.fromFile(file), MediaType.IMAGE, "watermark", "png", "image/png", true)
            }
            // Reached only when both the write and the save returned.
            activity.showToast(activity.getString(R.string.iwm_exported))
        } catch (e: Exception) {
            activity.showToast(e.message.orEmpty())
        }
    }
}

/** The image picked for a watermark: it replaces the selected one, or is added. */
class ImagePickedCallback(private val activity: ImageWatermarkActivity, private val replace: Boolean) :
    OnResultCallbackListener<LocalMedia> {
    override fun onResult(result: ArrayList<LocalMedia>) {
        // Only the first picked item is used; an empty result does nothing.
        val media = result.firstOrNull() ?: return
        // Decoded on whatever thread the picker calls back on.
        val bitmap = activity.decodeImage(media.toMediaUri())
        val editor = activity.mBinding.watermarkEditor
        // Type 2 is the image kind, as WatermarkEditorListener also treats it. The picked image
        // replaces the selection only when replace is set and an image is selected. Otherwise, for
        // example with a text selected, it is added as a new watermark.
        if (replace && editor.getSelectedItem()?.type == 2) editor.replaceSelectedImage(bitmap) else editor.addImage(bitmap)
    }

    override fun onCancel() {}
}

/** Picks an image from the gallery. */
class PickImageContract : ActivityResultContract<Any, Uri?>() {
    override fun createIntent(context: Context, input: Any): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /**
     * Gives null on cancel or when the reply carries no data, and onActivityResult ignores that
     * null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}

/** An image from the picker contract is added as a watermark; the window insets pass through. */
class ActivityCallback(private val activity: ImageWatermarkActivity) : ActivityResultCallback<Uri?>, OnApplyWindowInsetsListener {
    override fun onActivityResult(result: Uri?) {
        // Decodes on the calling thread.
        if (result != null) activity.mBinding.watermarkEditor.addImage(activity.decodeImage(result))
    }

    /**
     * Insets are returned unchanged and nothing is padded, so the views below receive them as they
     * came.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
}

class PathSizeSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Maps progress 0..max onto a size of 10..100: with max 100, progress 50 gives 55. max must
     * not be 0.
     */
    override fun onChanged(progress: Int, max: Int) = activity.mBinding.watermarkEditor.setPaintSize(progress * 90f / max + 10f)
}

class PathAlphaSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Progress is passed unscaled, so the bar's range has to be the alpha range that setPaintAlpha
     * takes.
     */
    override fun onChanged(progress: Int, max: Int) = activity.mBinding.watermarkEditor.setPaintAlpha(progress)
}

class ImageSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // Ignored while no watermark is selected. Otherwise progress becomes the selected
        // watermark's alpha, unscaled.
        if (activity.mBinding.watermarkEditor.getSelectedItem() != null) activity.mBinding.watermarkEditor.setCurWatermarkAlpha(progress)
    }
}

class PaintAlphaSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // Keeps the text's colour and sets its alpha to progress, so the bar is read as 0..255.
        activity.text.setTextColor(withAlpha(activity.text.currentTextColor, progress))
        activity.refreshWatermark()
    }
}

/** Text size from 10 sp (0) to 60 sp (max). */
class TextSizeSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // setTextSize(float) works in sp: with max 100, progress 50 gives 35 sp.
        activity.text.setTextSize(10f + progress * 50f / max)
        activity.refreshWatermark()
    }
}

/** Letter spacing from 0 to 1 em. */
class TextSpacingSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // With max 100, progress 25 gives 0.25 em.
        activity.text.letterSpacing = progress.toFloat() / max
        activity.refreshWatermark()
    }
}

/**
 * Each parameter defaults to the text's current shadow, so a caller names only the part it
 * changes.
 */
private fun ImageWatermarkActivity.setShadow(radius: Float = text.shadowRadius, offset: Float = text.shadowDx, color: Int = text.shadowColor) {
    // A radius of 0 would remove the shadow layer, so 0 becomes 4 and the shadow stays. The one
    // offset is used for both x and y.
    text.setShadowLayer(if (radius > 0f) radius else 4f, offset, offset, color)
    refreshWatermark()
}

class ShadowAlphaSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Only the shadow colour's alpha changes; the radius and offset stay as they were.
     */
    override fun onChanged(progress: Int, max: Int) = activity.setShadow(color = withAlpha(activity.text.shadowColor, progress))
}

/** Shadow radius from 0 to 20 px. */
class ShadowRadiusSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    /**
     * With max 100, progress 50 gives 10 px. Progress 0 gives radius 0, which setShadow turns into
     * 4.
     */
    override fun onChanged(progress: Int, max: Int) = activity.setShadow(radius = progress * 20f / max)
}

/** Shadow offset from 0 to 20 px, down and to the right. */
class ShadowOffsetSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    /**
     * With max 100, progress 25 moves the shadow 5 px along each axis.
     */
    override fun onChanged(progress: Int, max: Int) = activity.setShadow(offset = progress * 20f / max)
}

class BgAlphaSeekListener(private val activity: ImageWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // Keeps the background's colour and sets its alpha to progress.
        activity.text.setBackgroundColor(withAlpha(activity.text.backgroundColor, progress))
        activity.refreshWatermark()
    }
}

/** The custom colour picked for the path. */
class PaintColorCallback(private val activity: ImageWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) = activity.mBinding.watermarkEditor.setPaintColor(color)
}

class TextColorCallback(private val activity: ImageWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // The picked colour's alpha is replaced by the text-alpha bar's progress, so the
        // transparency set there survives a colour change.
        activity.text.setTextColor(withAlpha(color, activity.mBinding.contentIwmText.sbWmtTextAlpha.progress))
        activity.refreshWatermark()
    }
}

class StrokeColorCallback(private val activity: ImageWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // Applied exactly as picked; no bar's alpha is mixed in.
        activity.text.setStrokeColor(color)
        activity.refreshWatermark()
    }
}

class ShadowColorCallback(private val activity: ImageWatermarkActivity) : ColorSelectedListener {
    /**
     * Takes its alpha from the shadow-alpha bar and keeps the current radius and offset.
     */
    override fun onColorSelected(color: Int) =
        activity.setShadow(color = withAlpha(color, activity.mBinding.contentIwmText.sbWmtShadowAlpha.progress))
}

class BgColorCallback(private val activity: ImageWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // Takes its alpha from the background-alpha bar.
        activity.text.setBackgroundColor(withAlpha(color, activity.mBinding.contentIwmText.sbWmtBgAlpha.progress))
        activity.refreshWatermark()
    }
}

/** The path row's first swatch is the paint colour to start with. */
class PathPanelLayoutListener(private val activity: ImageWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentIwmPath.vWmpColor1) {
    override fun place() {
        val first = activity.mBinding.contentIwmPath.vWmpColor1
        // The swatch's tag must be an Int colour; any other tag, or none at all, makes the cast
        // throw.
        activity.updatePaintSelection(first.tag as Int, first)
    }
}

/** The text colour row: its ring on the first swatch. */
class ColorPanelLayoutListener(private val activity: ImageWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentIwmText.vWmtColor1) {
    override fun place() = with(activity.mBinding.contentIwmText) { activity.alignIndicatorTo(vWmtColor1, vWmtSelectedColor) }
}

/**
 * Does what ColorPanelLayoutListener does, for the stroke colour row and its selected-colour view.
 */
class StrokePanelLayoutListener(private val activity: ImageWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentIwmText.vWmtStrokeColor1) {
    override fun place() = with(activity.mBinding.contentIwmText) { activity.alignIndicatorTo(vWmtStrokeColor1, vWmtStrokeSelectedColor) }
}

/** The text shadow row. */
class TextPanelLayoutListener(private val activity: ImageWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentIwmText.vWmtShadowColor1) {
    override fun place() = with(activity.mBinding.contentIwmText) { activity.alignIndicatorTo(vWmtShadowColor1, vWmtShadowSelectedColor) }
}

/** The text background ("paint") row. */
class PaintPanelLayoutListener(private val activity: ImageWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentIwmText.vWmtBgColor1) {
    override fun place() = with(activity.mBinding.contentIwmText) { activity.alignIndicatorTo(vWmtBgColor1, vWmtBgColorSelectedColor) }
}

/** The text panel's show or hide animation ended. */
open class TextPanelAnimationListener(private val activity: ImageWatermarkActivity, private val shown: Boolean) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        // The dirty flag clears when either the show animation or the hide animation ends.
        activity.textPanelDirty = false
        // The input layout is hidden only after the hide animation ends, so it stays on screen
        // while it animates away.
        if (!shown) activity.mBinding.layoutIwmTextInput.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}

/**
 * The four subclasses differ only in the shown flag; the scale and slide variants act alike.
 */
class ShowPanelScaleListener(activity: ImageWatermarkActivity) : TextPanelAnimationListener(activity, true)

class ShowPanelSlideListener(activity: ImageWatermarkActivity) : TextPanelAnimationListener(activity, true)

class HidePanelScaleListener(activity: ImageWatermarkActivity) : TextPanelAnimationListener(activity, false)

class HidePanelSlideListener(activity: ImageWatermarkActivity) : TextPanelAnimationListener(activity, false)

/** After each layout of the watermark text, the selected text watermark is drawn again. */
class TextViewLayoutListener(private val activity: ImageWatermarkActivity) : OnLayoutListener {
    override fun invoke() = activity.refreshWatermark()
}

/**
 * What the editor tells ImageWatermarkActivity: a selected image opens the image panel, a selected
 * text the text input; nothing selected closes them.
 */
fun WatermarkEditorListener(activity: ImageWatermarkActivity): EditorListener = object : EditorListener {
    override fun onItemSelected(item: WatermarkItem?) {
        val binding = activity.mBinding
        // Type 2 is an image and type 3 a text. A null item or any other type closes the text
        // input and the image and text panels.
        when (item?.type) {
            // Shown only when hidden, so moving from one image to another does not replay the
            // panel's entrance.
            2 -> if (binding.contentIwmImage.root.visibility != View.VISIBLE) activity.showPanel(binding.contentIwmImage.root)
            3 -> {
                binding.layoutIwmTextInput.visibility = View.VISIBLE
                // A null textStyle leaves the field empty, since setText(null) shows empty text.
                binding.edtIwmText.setText(item.textStyle?.text)
            }
            else -> {
                binding.layoutIwmTextInput.visibility = View.GONE
                // Only visible panels are hidden. The path panel is not in this list and keeps its
                // state.
                for (panel in listOf(binding.contentIwmImage.root, binding.contentIwmText.root)) {
                    if (panel.visibility == View.VISIBLE) ImageWatermarkActivity.hidePanel(activity, panel)
                }
            }
        }
    }

    override fun onItemCountChanged(count: Int) {}
}
