package expo.modules.photospicker

import java.io.Serializable

/** SystemPickerContract's input: "video" or images, and how many items may be picked. */
internal data class SystemPickerInput(val mediaType: String, val selectionLimit: Int) : Serializable
