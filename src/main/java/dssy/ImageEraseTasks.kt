/*
 * Holds the image erase screen's coroutine blocks and listeners. The picked file is loaded into
 * the editor once the editor is laid out. A preview task sends the shown image and the stroke mask
 * to the view model, and the result handler stores the returned URL on the newest applied step and
 * redraws. Saving writes the editor's current bitmap to a PNG in the cache and hands it to the
 * gallery saver. Touch, seek bar and back listeners drive the editor directly, and the dialog
 * callbacks finish the screen, clear the steps or open the login or VIP screen.
 */
package dssy

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnLayout
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenratix.dashen.R
import com.zenratix.dashen.bean.MediaType
import com.zenratix.dashen.savemedia.SaveMediaUtil
import com.zenratix.dashen.ui.activity.ImageEraseActivity
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.VipActivity
import com.zenratix.dashen.widget.ImageEraseEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** What the image erase screen shows of its work. */
interface ImageEraseView {
    fun getContext(): Context
    fun onError(throwable: Throwable)
    fun onMessage(str: String)
    fun onRetry()
    fun showLoading(str: String, callback: LoadingCancelCallback?)
}

/** Loads the picked image into the editor, once the editor has its size (the image view is fitted to it). */
class LoadImageTask(private val activity: ImageEraseActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val editor = activity.binding.imageEraseEditor
        // loadBitmap needs the editor's size, so before the first layout the coroutine suspends
        // until doOnLayout fires; cancelling it while it waits means no load happens.
        if (!editor.isLaidOut) suspendCancellableCoroutine { done -> editor.doOnLayout { done.resume(Unit) } }
        editor.loadBitmap(activity.imageFile)
    }
}

/** Sends the shown image and the strokes' mask to be erased; the result comes through eraseResult. */
class PreviewEraseTask(
    private val image: Bitmap, private val mask: Bitmap, private val activity: ImageEraseActivity, completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // erase blocks until the server answers and posts the URL to eraseResult; this block
            // itself returns nothing.
            activity.imageEraseViewModel.erase(image, mask)
        } catch (e: Exception) {
            // Failures, including a response without a URL, are handed to onError on the main
            // thread.
            withContext(Dispatchers.Main) { activity.onError(e) }
        }
    }
}

/** Saves the shown image to the gallery. */
class SaveImageTask(private val activity: ImageEraseActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The editor's bitmap is read on the main thread; the PNG encoding and file write that
            // follow run on the block's own dispatcher.
            val bitmap = withContext(Dispatchers.Main) { activity.binding.imageEraseEditor.getCurImageBitmap() }
            // The timestamp gives each save its own cache file, so repeated saves do not overwrite
            // one another.
            val file = File(activity.cacheDir, "erased_${System.currentTimeMillis()}.png")
            file.writeBytes(bitmap.toPng())
            // The gallery copy is named after the picked image, without its extension, and saved
            // as PNG.
            SaveMediaUtil.saveMedia(activity, Uri.fromFile(file), MediaType.IMAGE, activity.imageFile.nameWithoutExtension, "png", "image/png", true)
            withContext(Dispatchers.Main) {
                // saved is set only once the gallery save has returned without throwing.
                activity.saved = true
                activity.onMessage(activity.getString(R.string.ie_saved))
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { activity.onError(e) }
        }
    }
}

/** An erased image came back: it is the result of the newest applied step. */
class EraseResultHandler(private val activity: ImageEraseActivity) : (EraseResult) -> Unit {
    override fun invoke(result: EraseResult) {
        val editor = activity.binding.imageEraseEditor
        // With no applied step (index 0) the result is dropped; otherwise it belongs to the step
        // just before the index, so index 3 stores it on steps[2].
        if (editor.curStepIndex > 0) {
            editor.steps[editor.curStepIndex - 1].result = result
            // The strokes are redrawn and the step's image shown, then the step buttons are
            // refreshed from the index and the step list.
            editor.gestureView.invalidate()
            editor.showCurrentStep()
            activity.refreshStepButtons(editor.curStepIndex, editor.steps)
        }
        // The dialog is dismissed whether or not the result was stored.
        activity.dismissDialog()
    }
}

/** A step's erased image, loaded from its URL: kept, and shown. */
class StepBitmapTarget(private val editor: ImageEraseEditor, private val key: EraseResult) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The bitmap is cached before showCurrentStep runs, so that call can find it; the key is a
        // data class, so it matches any result with the same URL.
        editor.bitmapCache[key] = resource
        editor.showCurrentStep()
    }

    /**
     * No placeholder is shown when the load is cleared.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}

/** Case 2: while the compare button is held, the original image shows without the strokes. */
class TouchHandler(private val activity: ImageEraseActivity, private val selector: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val editor = activity.binding.imageEraseEditor
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // On press the original bitmap replaces the shown image and the stroke overlay is
                // hidden.
                editor.imageView.setImageBitmap(editor.getOriginalImageBitmap())
                editor.gestureView.visibility = View.INVISIBLE
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Both release and cancel restore the overlay and the current step's image, so an
                // interrupted gesture does not leave the original showing.
                editor.gestureView.visibility = View.VISIBLE
                editor.showCurrentStep()
            }
        }
        // Returning true claims the whole gesture, so this listener also receives the up event
        // that ends the comparison.
        return true
    }
}

/** Progress 0..100 sets the brush (and magnifier) size 10..100. */
class PaintSizeSeekBarListener(private val activity: ImageEraseActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Maps linearly: 0 gives 10, 50 gives 55 and 100 gives 100; fromUser is ignored, so
        // changes made in code set the size too.
        activity.binding.imageEraseEditor.setGestureWidth(progress * 90f / 100 + 10f)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/**
 * Registered as enabled, so each back press goes to confirmExit instead of closing the screen.
 */
class EraseBackPressedCallback(private val activity: ImageEraseActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.confirmExit()
    }
}

/** Leave without saving the erased image. */
class ExitConfirmListener(private val activity: ImageEraseActivity) : DialogCallback {
    override fun onConfirm() {
        activity.finish()
    }
}

/** Leave, dropping the strokes not erased yet. */
class DiscardConfirmListener(private val activity: ImageEraseActivity) : DialogCallback {
    override fun onConfirm() {
        activity.finish()
    }
}

class ClearStepsConfirmListener(private val activity: ImageEraseActivity) : DialogCallback {
    override fun onConfirm() {
        val editor = activity.binding.imageEraseEditor
        // StepHistory.clear resets the editor's index to 0 and shows the original image, so the
        // buttons are refreshed with index 0 to match.
        editor.steps.clear()
        activity.refreshStepButtons(0, editor.steps)
    }
}

/** Saving needs login. */
class SavePromptListener(private val activity: ImageEraseActivity) : DialogCallback {
    override fun onConfirm() {
        // Only opens the login screen; the save is not repeated here.
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}

/** The server refused (403): VIP opens it. */
class ForbiddenPromptListener(private val activity: ImageEraseActivity) : DialogCallback {
    override fun onConfirm() {
        // Only opens the VIP screen; the refused request is not repeated here.
        activity.startActivity(Intent(activity, VipActivity::class.java))
    }
}
