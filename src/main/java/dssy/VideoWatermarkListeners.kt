/*
 * Helpers and the listeners that VideoWatermarkActivity hands to its views: colour pickers, seek
 * bars, layout and animation callbacks, the editor, the player, the image picker and the export.
 * The text listeners restyle the editor's text view and then call refreshWatermark. Because colour
 * and alpha listeners share withAlpha, a colour change keeps the alpha bar's value and an alpha
 * change keeps the colour. ExportTask runs on the IO pool to write the layer PNG, then starts
 * ffmpeg from the UI thread and closes the loading dialog on finish, cancel or error.
 */
package dssy

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.SeekBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.zenratix.dashen.ui.activity.VideoWatermarkActivity
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * now() is wall-clock time, so it moves if the device clock is changed; timeText formats such a
 * value.
 */
object TimeUtils {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}

object AppExecutors {
    /**
     * A cached pool creates threads as tasks arrive and reuses idle ones; being private, it is
     * reachable only through io() and is never shut down here.
     */
    private val io = Executors.newCachedThreadPool()

    @JvmStatic
    fun io(): Executor = io
}

object AppUtils {
    /** Gives a palette swatch its colour, as its background and its tag. */
    @JvmStatic
    fun bindColorTag(context: Context, colorRes: Int, view: View) {
        // getColor resolves the resource to an ARGB int. Storing it as the tag lets a listener
        // read the colour back from the view, as PathColorLayoutListener does with first.tag.
        val color = context.getColor(colorRes)
        view.tag = color
        view.setBackgroundColor(color)
    }

    @JvmStatic
    fun concat(vararg parts: String): String = parts.joinToString("")

    /** e.g. 20240102150405 */
    @JvmStatic
    fun timeText(millis: Long): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(millis))
}

/**
 * Offsets are fractions of the view's own size, so slide(0, 0, 1, 0) starts one full height below
 * and ends in place, over 250 ms.
 */
private fun View.slide(fromX: Float, toX: Float, fromY: Float, toY: Float) {
    startAnimation(TranslateAnimation(
        Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
        Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY,
    ).apply { duration = 250 })
}

/**
 * In animations end at 0 and out animations leave by a full size. Nothing here hides the view
 * afterwards, and with fillAfter left off it is drawn back in place once the animation ends.
 */
fun View.animateSlideInBottom() = slide(0f, 0f, 1f, 0f)
fun View.animateSlideOutBottom() = slide(0f, 0f, 0f, 1f)
fun View.animateSlideInLeft() = slide(-1f, 0f, 0f, 0f)
fun View.animateSlideOutLeft() = slide(0f, -1f, 0f, 0f)
fun View.animateSlideInRight() = slide(1f, 0f, 0f, 0f)
fun View.animateSlideOutRight() = slide(0f, 1f, 0f, 0f)

/** The colour picker's choice, handed to the property that opened it. */
fun interface ColorSelectedListener {
    fun onColorSelected(color: Int)
}

/**
 * The editor's TextView, which every text listener below restyles; it is fetched again on each
 * access.
 */
private val VideoWatermarkActivity.text get() = mBinding.weVwmEditor.textView

/**
 * Keeps the low 24 RGB bits and puts alpha in the top byte: withAlpha(0xFF336699, 128) gives
 * 0x80336699. Only 0 to 255 keeps its meaning, since 256 shifts out of the Int and gives alpha 0.
 */
private fun withAlpha(color: Int, alpha: Int) = color and 0xFFFFFF or (alpha shl 24)

class PathColorPickedListener(val activity: VideoWatermarkActivity) : ColorSelectedListener {
    // The path colour goes straight to the editor's paint, with no alpha from a seek bar and no
    // refreshWatermark call.
    override fun onColorSelected(color: Int) = activity.mBinding.weVwmEditor.setPaintColor(color)
}

class TextColorPickedListener(val activity: VideoWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // The new colour takes its alpha from the text alpha bar's progress, so picking a colour
        // keeps the chosen transparency.
        activity.text.setTextColor(withAlpha(color, activity.mBinding.contentVwmText.sbWmtColorAlpha.progress))
        activity.refreshWatermark()
    }
}

class StrokeColorPickedListener(val activity: VideoWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // The stroke colour is used as picked, alpha included; no bar here adjusts it.
        activity.text.setStrokeColor(color)
        activity.refreshWatermark()
    }
}

class ShadowColorPickedListener(val activity: VideoWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        val text = activity.text
        // Only the colour changes here. The radius goes through shadowRadius, the offsets stay as
        // they are, and alpha is read from the shadow alpha bar.
        text.setShadowLayer(shadowRadius(text.shadowRadius), text.shadowDx, text.shadowDy,
            withAlpha(color, activity.mBinding.contentVwmText.sbWmtShadowAlpha.progress))
        activity.refreshWatermark()
    }
}

class BgColorPickedListener(val activity: VideoWatermarkActivity) : ColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // The background alpha comes from its own bar, so each of the three text colours keeps a
        // separate transparency.
        activity.text.setBackgroundColor(withAlpha(color, activity.mBinding.contentVwmText.sbWmtBgColorAlpha.progress))
        activity.refreshWatermark()
    }
}

/** A shadow shows only with a radius; a first shadow colour gets 4 px. */
private fun shadowRadius(radius: Float) = if (radius > 0f) radius else 4f

/** A seek bar of the watermark panels; only the user's moves change the watermark. */
abstract class WatermarkSeekListener : SeekBar.OnSeekBarChangeListener {
    /**
     * Each subclass gets the bar's max so it can scale progress into its own range. Those that
     * divide by max need it above zero, or the float division gives NaN or infinity.
     */
    abstract fun onChanged(progress: Int, max: Int)

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // setProgress calls from code arrive with fromUser false and are ignored, so they do not
        // restyle the watermark.
        if (fromUser) onChanged(progress, seekBar.max)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/** The paint size runs from 10 px (0) to 100 px (max), as the screen sets it first. */
class PaintSizeChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Example: with max 100, progress 50 gives 50 * 90 / 100 + 10 = 55 px.
     */
    override fun onChanged(progress: Int, max: Int) =
        activity.mBinding.weVwmEditor.setPaintSize(progress * 90f / max + 10f)
}

class PaintAlphaChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Progress is passed unscaled, so max plays no part here.
     */
    override fun onChanged(progress: Int, max: Int) = activity.mBinding.weVwmEditor.setPaintAlpha(progress)
}

class ImageAlphaChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    /**
     * Like the paint alpha bar, progress goes to the editor unscaled.
     */
    override fun onChanged(progress: Int, max: Int) = activity.mBinding.weVwmEditor.setCurWatermarkAlpha(progress)
}

class TextAlphaChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // currentTextColor holds the last colour set, so only its alpha byte changes. Progress is
        // the alpha itself, and 0 makes the text invisible.
        activity.text.setTextColor(withAlpha(activity.text.currentTextColor, progress))
        activity.refreshWatermark()
    }
}

/** Text size from 10 sp (0) to 60 sp (max). */
class TextSizeChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // setTextSize(float) takes sp; with max 100, progress 25 gives 10 + 12.5 = 22.5 sp.
        activity.text.setTextSize(10f + progress * 50f / max)
        activity.refreshWatermark()
    }
}

/** Stroke width from 0 to 10 px. */
class StrokeWidthChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // Example: progress 30 of max 100 gives a 3 px stroke.
        activity.text.setStrokeWidth(progress * 10f / max)
        activity.refreshWatermark()
    }
}

class ShadowAlphaChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        val text = activity.text
        // Reuses the current shadow colour's RGB with the bar's progress as alpha. A text with no
        // shadow yet gets the 4 px radius here too.
        text.setShadowLayer(shadowRadius(text.shadowRadius), text.shadowDx, text.shadowDy, withAlpha(text.shadowColor, progress))
        activity.refreshWatermark()
    }
}

class BgAlphaChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // Only the alpha byte of the current background colour is replaced.
        activity.text.setBackgroundColor(withAlpha(activity.text.backgroundColor, progress))
        activity.refreshWatermark()
    }
}

/** Letter spacing from 0 to 1 em. */
class LetterSpacingChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // The division is done in Float, so in-between values survive: progress 30 of 100 gives
        // 0.3 em rather than 0.
        activity.text.letterSpacing = progress.toFloat() / max
        activity.refreshWatermark()
    }
}

/** Extra line spacing from 0 to 50 px. */
class LineSpacingChangeListener(val activity: VideoWatermarkActivity) : WatermarkSeekListener() {
    override fun onChanged(progress: Int, max: Int) {
        // The 1f multiplier leaves the line height as is and adds only the extra: with max 100,
        // progress 20 adds 10 px.
        activity.text.setLineSpacing(progress * 50f / max, 1f)
        activity.refreshWatermark()
    }
}

/** Once a colour row is laid out, its selection ring is put on the first swatch. */
abstract class ColorRowLayoutListener(private val first: View) : ViewTreeObserver.OnGlobalLayoutListener {
    abstract fun place()

    override fun onGlobalLayout() {
        // The listener is removed before place runs, so the ring is placed on the first layout
        // pass only and later layouts do not move it back.
        first.viewTreeObserver.removeOnGlobalLayoutListener(this)
        place()
    }
}

class PathColorLayoutListener(val activity: VideoWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentVwmPath.vWmpColor1) {
    override fun place() {
        val first = activity.mBinding.contentVwmPath.vWmpColor1
        // The tag must already hold the Int that bindColorTag stored, or the cast throws.
        activity.updateColorIndicator(first.tag as Int, first)
    }
}

class TextColorLayoutListener(val activity: VideoWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentVwmText.vWmtColor1) {
    /**
     * Puts the text colour row's ring on its first swatch; the stroke, shadow and background
     * listeners below do the same for their own rows.
     */
    override fun place() = with(activity.mBinding.contentVwmText) { activity.alignIndicatorTo(vWmtColor1, vWmtSelectedColor) }
}

class StrokeColorLayoutListener(val activity: VideoWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentVwmText.vWmtStrokeColor1) {
    override fun place() = with(activity.mBinding.contentVwmText) { activity.alignIndicatorTo(vWmtStrokeColor1, vWmtStrokeSelectedColor) }
}

class ShadowColorLayoutListener(val activity: VideoWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentVwmText.vWmtShadowColor1) {
    override fun place() = with(activity.mBinding.contentVwmText) { activity.alignIndicatorTo(vWmtShadowColor1, vWmtShadowSelectedColor) }
}

class BgColorLayoutListener(val activity: VideoWatermarkActivity) :
    ColorRowLayoutListener(activity.mBinding.contentVwmText.vWmtBgColor1) {
    override fun place() = with(activity.mBinding.contentVwmText) { activity.alignIndicatorTo(vWmtBgColor1, vWmtBgColorSelectedColor) }
}

/** The text panel's show animation ended. */
class TextPanelShowScaleListener(val activity: VideoWatermarkActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        // The flag turns true only when the animation ends, not when it starts.
        activity.textPanelShown = true
    }

    override fun onAnimationRepeat(animation: Animation) {}
}

/**
 * Delegates all three callbacks to its own TextPanelShowScaleListener, so the scale and translate
 * animations each set the same flag when they end.
 */
class TextPanelShowTranslateListener(val activity: VideoWatermarkActivity) : Animation.AnimationListener by TextPanelShowScaleListener(activity)

/** The text panel's hide animation ended: the text input row comes back. */
class TextPanelHideScaleListener(val activity: VideoWatermarkActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        activity.textPanelShown = false
        // The input row is shown again only once the panel is fully hidden; the hide translate
        // listener delegates here in the same way.
        activity.mBinding.llVwmTextInput.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}

class TextPanelHideTranslateListener(val activity: VideoWatermarkActivity) : Animation.AnimationListener by TextPanelHideScaleListener(activity)

/** After each layout of the watermark text, the selected text watermark is drawn again. */
class WatermarkTextLayoutListener(val activity: VideoWatermarkActivity) : OnLayoutListener {
    override fun invoke() = activity.refreshWatermark()
}

/**
 * What the editor tells VideoWatermarkActivity: a selected image opens the image panel, a selected
 * text the text input; nothing selected closes them.
 */
class WatermarkEditorListener(val activity: VideoWatermarkActivity) : EditorListener {
    override fun onItemSelected(item: WatermarkItem?) {
        val binding = activity.mBinding
        // Only types 2 and 3 have their own branch. A null item or any other type falls to else,
        // which hides the text input and any open panel.
        when (item?.type) {
            // showPanel is called only while the image panel is hidden, so selecting another image
            // with the panel open does not call it again.
            2 -> if (binding.contentVwmImage.root.visibility != View.VISIBLE) activity.showPanel(binding.contentVwmImage.root)
            3 -> {
                binding.llVwmTextInput.visibility = View.VISIBLE
                // A null textStyle or text passes null, which TextView shows as an empty field.
                binding.edtVwmText.setText(item.textStyle?.text)
            }
            else -> {
                // Each panel is hidden only if it is visible at the moment.
                binding.llVwmTextInput.visibility = View.GONE
                if (binding.contentVwmImage.root.visibility == View.VISIBLE) activity.hidePanel(binding.contentVwmImage.root)
                if (binding.contentVwmText.root.visibility == View.VISIBLE) activity.hidePanel(binding.contentVwmText.root)
            }
        }
    }

    override fun onItemCountChanged(count: Int) {}
}

/**
 * MediaPreview's answer closes the screen once the result is done with; the window insets pass
 * through unchanged.
 */
class ActivityCallbacks(val activity: VideoWatermarkActivity) : ActivityResultCallback<ActivityResult>,
    OnApplyWindowInsetsListener {
    override fun onActivityResult(result: ActivityResult) {
        // Only RESULT_OK closes the watermark screen; any other result leaves the user in the
        // editor.
        if (result.resultCode == Activity.RESULT_OK) activity.finish()
    }

    /**
     * The view applies nothing itself; the insets are returned as given so dispatch goes on.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
}

/** Cancelling the export stops ffmpeg. */
class ExportDialogListener : LoadingCancelCallback {
    /**
     * exit() goes to the shared RxFFmpegInvoke instance, the same one ExportTask runs its command
     * on.
     */
    override fun onCancel() = RxFFmpegInvoke.getInstance().exit()
}

/**
 * VideoWatermarkActivity's player: once prepared it records the video's size (the picked media's
 * when the player gives none), which the exported watermark layer is drawn at, and plays.
 */
class PlaybackListener(val activity: VideoWatermarkActivity) : MediaPlayListener(activity.mMediaPlayService, null, null) {
    override fun onPrepared(duration: Int) {
        val player = activity.mMediaPlayService.mediaPlayer
        val media = activity.getSelectedMedia()
        // A size of 0 means the player reported none, so the picked media's size is used instead.
        // If that is missing too, the size stays 0. Example: a player reporting 0 x 0 for a 1280 x
        // 720 item gives 1280 x 720.
        activity.videoWidth = player.videoWidth.takeIf { it > 0 } ?: media?.width ?: 0
        activity.videoHeight = player.videoHeight.takeIf { it > 0 } ?: media?.height ?: 0
        super.onPrepared(duration)
    }
}

/** A picked image becomes a new image watermark ([add]) or replaces the selected one. */
class ImagePickCallback(val activity: VideoWatermarkActivity, val add: Boolean) : OnResultCallbackListener<LocalMedia> {
    override fun onResult(result: ArrayList<LocalMedia>) {
        // Only the first picked item is used; an empty result changes nothing.
        val media = result.firstOrNull() ?: return
        // realPath is preferred and path is used when it is null. A file that cannot be decoded
        // returns quietly, with no message.
        val bitmap = BitmapFactory.decodeFile(media.realPath ?: media.path) ?: return
        if (add) activity.mBinding.weVwmEditor.addImage(bitmap) else activity.mBinding.weVwmEditor.replaceSelectedImage(bitmap)
    }

    override fun onCancel() {}
}

/**
 * Writes the watermark layer as a PNG (on an IO thread), lays it over the video with ffmpeg and
 * opens the result in MediaPreview.
 */
class ExportTask(
    val bitmap: Bitmap,
    val imagePath: String,
    val activity: VideoWatermarkActivity,
    val dialog: LoadingDialog,
    val videoPath: String,
) : Runnable {
    override fun run() {
        // PNG keeps the layer's transparency, so the video shows through under overlay, and PNG
        // ignores the quality value. use closes the stream even if compress throws.
        File(imagePath).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Input 0 is the video and input 1 the PNG. overlay=0:0 lines up their top-left corners,
        // so the layer must be drawn at the video's own size. getSelectedMedia() must not be null,
        // or !! throws before ffmpeg starts.
        val command = RxFFmpegCommandList()
            .append("-i").append(MediaToolRunner.sourcePath(activity.getSelectedMedia()!!))
            .append("-i").append(imagePath)
            .append("-filter_complex").append("overlay=0:0")
            .append(videoPath)
            .build()
        // Only the file write stays on the IO thread; starting ffmpeg and handling its callbacks
        // happen on the UI thread.
        activity.runOnUiThread {
            RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    dialog.dismiss()
                    activity.pickLauncher.launch(MediaToolRunner.previewIntent(activity, File(videoPath), "video"))
                }

                override fun onProgress(progress: Int, progressTime: Long) {}

                override fun onCancel() = dialog.dismiss()

                // On error the dialog closes and ffmpeg's message is shown as a toast. Nothing
                // here removes a partly written output file.
                override fun onError(message: String) {
                    dialog.dismiss()
                    activity.showToast(message)
                }
            })
        }
    }
}
