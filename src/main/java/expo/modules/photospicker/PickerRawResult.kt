package expo.modules.photospicker

import android.net.Uri

/** What a picker screen returned: the user cancelled, or picked items in selection order. */
internal sealed class PickerRawResult {
  object Cancelled : PickerRawResult()

  data class Picked(val items: List<RawPickedItem>) : PickerRawResult()
}

/** One picked item: its content URI and, when the picker knows it, its file name. */
internal data class RawPickedItem(val uri: Uri, val displayName: String?)
