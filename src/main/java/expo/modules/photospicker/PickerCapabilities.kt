/*
 * Reports whether ACTION_PICK_IMAGES is usable: on API 33 and up, or on API 30 to 32 when the R
 * SDK extension is at least version 2.
 */
package expo.modules.photospicker

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions

/** Whether the system photo picker (MediaStore.ACTION_PICK_IMAGES) is there. */
internal object PickerCapabilities {
  @Suppress("UNUSED_PARAMETER")
  fun isSystemPickerAvailable(context: Context): Boolean =
    Build.VERSION.SDK_INT >= 33 ||
      (Build.VERSION.SDK_INT >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)
}
