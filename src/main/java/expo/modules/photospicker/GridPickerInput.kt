package expo.modules.photospicker

import java.io.Serializable

/**
 * GridPickerContract 的输入参数。theme 为宿主 App 配色（可空）。
 */
internal data class GridPickerInput(
  val mediaType: String,
  val selectionLimit: Int,
  val theme: PickerThemeColors? = null,
) : Serializable
