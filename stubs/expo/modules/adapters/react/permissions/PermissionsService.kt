// Stand-in for Expo's PermissionsService (the host's Permissions): answers granted permissions at
// once and asks for the others through the current activity's permission dialog.
package expo.modules.adapters.react.permissions

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import java.util.UUID

class PermissionsService(private val appContext: AppContext) : Permissions {
  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val context = appContext.reactContext ?: return responseListener.onResult(denied(permissions))
    if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
      return responseListener.onResult(permissions.associateWith { PermissionsResponse(PermissionsStatus.GRANTED) })
    }
    Handler(Looper.getMainLooper()).post {
      val activity = appContext.currentActivity as? ComponentActivity
        ?: return@post responseListener.onResult(denied(permissions))
      lateinit var launcher: ActivityResultLauncher<Array<String>>
      // This asks through the activity's ActivityResultRegistry under a fresh key, which the
      // callback unregisters. Expo's service asks through React Native's PermissionAwareActivity
      // instead.
      launcher = activity.activityResultRegistry.register(
        "expo.permissions.${UUID.randomUUID()}",
        ActivityResultContracts.RequestMultiplePermissions(),
      ) { results ->
        launcher.unregister()
        responseListener.onResult(
          permissions.associateWith {
            if (results[it] == true) {
              PermissionsResponse(PermissionsStatus.GRANTED)
            } else {
              PermissionsResponse(PermissionsStatus.DENIED, activity.shouldShowRequestPermissionRationale(it))
            }
          },
        )
      }
      launcher.launch(arrayOf(*permissions))
    }
  }

  private fun denied(permissions: Array<out String>) =
    permissions.associateWith { PermissionsResponse(PermissionsStatus.DENIED, canAskAgain = false) }
}
