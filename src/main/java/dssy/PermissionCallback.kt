/*
 * Once reading images is allowed, registers a one-shot content picker for images. It copies the
 * chosen image into a timestamped cache file, shows the requesting dialog and passes the file to
 * the view model's submit.
 */
package dssy

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.GiftForVipActivity
import java.io.File

/** Reading images granted: lets the user pick the screenshot, then uploads it and sends it for review. */
class PermissionCallback(private val activity: GiftForVipActivity) {
    fun onGranted() {
        // lateinit lets the result callback refer to its own launcher. The callback unregisters it
        // on the first result, so each grant registers the launcher and uses it once.
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = activity.activityResultRegistry.register("gift_for_vip_image", ActivityResultContracts.GetContent()) { uri ->
            launcher.unregister()
            // A cancelled pick gives a null uri and ends here, so no file is written and no dialog
            // is shown.
            if (uri == null) return@register
            val file = File(activity.cacheDir, "gift_for_vip_${System.currentTimeMillis()}.jpg")
            // openInputStream can return null, and the !! then throws.
            activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            activity.showDialog(activity.getString(R.string.text_requesting), null)
            activity.viewModel.submit(file)
        }
        launcher.launch("image/*")
    }
}
