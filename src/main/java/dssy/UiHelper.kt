@file:JvmName("UiHelper")
@file:JvmMultifileClass

package dssy

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.zenratix.dashen.R
import com.zenratix.dashen.network.ApiError
import com.zenratix.dashen.ui.iin.`BaseUIInterface$Companion$getToastDialog$1$1`
import java.util.WeakHashMap

/** A dialog's confirm button. */
fun interface DialogCallback {
    fun onConfirm()
}

/** A loading dialog cancelled by the user. */
fun interface LoadingCancelCallback {
    fun onCancel()
}

/** One toast at a time for its owner: a new message replaces the one showing. */
class ToastDialog(private val context: Context) {
    private var toast: Toast? = null

    fun show(message: CharSequence?) {
        toast?.cancel()
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    fun dispose() {
        toast?.cancel()
        toast = null
    }
}

/** The toast of each screen, disposed of when the screen is destroyed. */
object ToastManager {
    @JvmField
    val toastDialogs = HashMap<LifecycleOwner, ToastDialog>()

    fun getToastDialog(owner: LifecycleOwner, context: Context): ToastDialog =
        toastDialogs.getOrPut(owner) {
            owner.lifecycle.addObserver(`BaseUIInterface$Companion$getToastDialog$1$1`(owner))
            ToastDialog(context)
        }
}

fun Context.toast(message: String?) {
    if (this is LifecycleOwner) {
        ToastManager.getToastDialog(this, this).show(message)
    } else {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

/** The backend's message for an [ApiError], else a network error. */
fun Context.showErrorToast(t: Throwable) {
    toast(if (t is ApiError) t.message else getString(R.string.error_network))
}

private val loadingDialogs = WeakHashMap<Activity, LoadingDialog>()

fun Activity.showLoadingDialog(message: String?, cancel: LoadingCancelCallback?) {
    val dialog = loadingDialogs.getOrPut(this) { LoadingDialog(this) }
    dialog.setMessageText(message)
    dialog.listener = cancel
    dialog.show()
}

fun Activity.dismissDialog() {
    loadingDialogs.remove(this)?.dismiss()
}

/** A message with one button; [callback] runs when it is pressed. */
fun Activity.showTipDialog(message: String?, callback: DialogCallback?) {
    val dialog = TipDialog(this)
    dialog.binding.tvContent.text = message
    dialog.listener = callback
    dialog.show()
}

/** A message with cancel and confirm; [callback] runs on confirm. */
fun Activity.showConfirmDialog(message: String?, callback: DialogCallback?) {
    val dialog = ConfirmDialog(this)
    dialog.setTitleText(getString(R.string.text_reminder))
    dialog.setMessageText(message)
    dialog.setNegativeText(getString(R.string.text_cancel))
    dialog.setPositiveText(getString(R.string.text_ok))
    dialog.listener = callback
    dialog.show()
}

/** VISIBLE or GONE. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** VISIBLE or INVISIBLE. */
fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.hideKeyboard() {
    context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
}

fun View.showSoftInput() {
    requestFocus()
    context.getSystemService(InputMethodManager::class.java).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
