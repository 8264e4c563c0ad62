@file:JvmName("CoroutineUtils")
@file:JvmMultifileClass

package dssy

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** The share link in a text (what the user copied after sharing): its first http(s) URL, or null. */
fun parseShareCode(text: String): String? = Regex("https?://[^\\s\\u4e00-\\u9fa5，。]+").find(text)?.value

/** Asks for [permissions] unless they are granted; once all are, [callback] goes on; else [rationale] is shown. */
fun requestPermissions(activity: ComponentActivity, permissions: Array<String>, rationale: String, callback: PermissionCallback) {
    if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
        callback.onGranted()
        return
    }
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    launcher = activity.activityResultRegistry.register("permissions", ActivityResultContracts.RequestMultiplePermissions()) { results ->
        launcher.unregister()
        if (results.values.all { it }) callback.onGranted() else activity.toast(rationale)
    }
    launcher.launch(permissions)
}
