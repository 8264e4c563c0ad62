/*
 * Exposes clipboard checks to JavaScript under the name Clipboard, using only the primary clip's
 * description and never the clip's content.
 */
package expo.modules.clipboarddetect

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ClipboardDetectModule : Module() {
  /**
   * Returns null when the React context is not available, and each function below then falls back
   * to its default value.
   */
  private fun getClipboardManager(): ClipboardManager? {
    val ctx = this.appContext.reactContext ?: return null
    return ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
  }

  override fun definition() = ModuleDefinition {
    Name("Clipboard")

    // on Android this method just detects whether the primary clip data has text type or not
    AsyncFunction("detectWebUrlAsync") {
      return@AsyncFunction getClipboardManager()?.primaryClipDescription?.hasMimeType("text/*") ?: false
    }

    AsyncFunction("getClipboardSignatureAsync") {
      val desc = getClipboardManager()?.primaryClipDescription
      // ClipDescription timestamps need API 26 or later. When there is no clip, no manager, or an
      // older Android version, the function returns -1 instead.
      return@AsyncFunction if (desc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        desc.timestamp
      } else {
        -1L
      }
    }

    Property("isPasteButtonAvailable").get { false }
  }
}
