/*
 * Builds the ACTION_PICK_IMAGES intent from a SystemPickerInput and turns the activity's answer
 * into a PickerRawResult. The display name of each returned URI is read through the module's React
 * context content resolver.
 */
package expo.modules.photospicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/**
 * The system photo picker's contract: opens ACTION_PICK_IMAGES for images or videos (several when
 * the limit is above 1) and maps the picked URIs, with their file names, to RawPickedItem.
 */
internal class SystemPickerContract(private val module: PhotosPickerModule) :
  AppContextActivityResultContract<SystemPickerInput, PickerRawResult> {
  override fun createIntent(context: Context, input: SystemPickerInput): Intent =
    Intent(MediaStore.ACTION_PICK_IMAGES).apply {
      type = if (MediaKind.from(input.mediaType) == MediaKind.VIDEO) "video/*" else "image/*"
      if (input.selectionLimit > 1) {
        // The max extra is sent only for limits above 1, capped at the platform's own maximum. A
        // limit of 1 (or less) sends no extra, which keeps the picker in single-item mode.
        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, input.selectionLimit.coerceAtMost(MediaStore.getPickImagesMaxLimit()))
      }
    }

  override fun parseResult(input: SystemPickerInput, resultCode: Int, intent: Intent?): PickerRawResult {
    // A result that isn't OK, or that has no intent, counts as a cancel.
    if (resultCode != Activity.RESULT_OK || intent == null) return PickerRawResult.Cancelled
    val clip = intent.clipData
    // Multi-select answers arrive in clipData, read in its item order. A single pick may come only
    // in data, which is dropped when null.
    val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
    // An OK answer that carries no URI is also a cancel, so Picked never holds an empty list.
    if (uris.isEmpty()) return PickerRawResult.Cancelled
    return PickerRawResult.Picked(uris.map { RawPickedItem(it, displayName(it)) })
  }

  /**
   * A query exception, a missing React context or an empty cursor each give null instead of
   * failing the pick.
   */
  private fun displayName(uri: Uri): String? =
    runCatching {
      module.appContext.reactContext?.contentResolver
        ?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
}
