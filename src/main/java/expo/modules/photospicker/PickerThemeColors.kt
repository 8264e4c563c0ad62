package expo.modules.photospicker

import java.io.Serializable

/** The host app's colours for the grid picker (CSS hex strings); a null field keeps the default. */
internal data class PickerThemeColors(
  val background: String? = null,
  val surface: String? = null,
  val foreground: String? = null,
  val secondary: String? = null,
  val primary: String? = null,
) : Serializable {
  companion object {
    fun from(theme: Map<String, String?>?) =
      PickerThemeColors(theme?.get("background"), theme?.get("surface"), theme?.get("foreground"), theme?.get("secondary"), theme?.get("primary"))
  }
}
