/*
 * Holds a decoded bitmap with its dimensions, format, and animation and alpha flags.
 */
package expo.modules.mediacore

import android.graphics.Bitmap

internal data class DecodedImage(
  val width: Int,
  val height: Int,
  val bitmap: Bitmap,
  val format: String = "",
  val isAnimated: Boolean = false,
  val mayHaveAlpha: Boolean = false
)
