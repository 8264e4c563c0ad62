package expo.modules.photoslibrary

import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

/**
 * A listener to handle the result of checking for permissions.
 * Returns true iff the write external storage permission was granted.
 */
internal class PhotosPermissionListener(private val promise: Promise) :
  PermissionsResponseListener {
  override fun onResult(permissions: Map<String, PermissionsResponse>) {
    // Only this one permission is checked; a missing entry compares unequal to GRANTED, so it
    // resolves false.
    val granted =
      permissions["android.permission.WRITE_EXTERNAL_STORAGE"]?.status == PermissionsStatus.GRANTED
    promise.resolve(granted)
  }
}
