/*
 * Checks whether image dimensions fit within an edge limit and a pixel-count limit, and scales
 * them down proportionally until they fit.
 */
package expo.modules.mediacore

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal data class DecodeLimits(val edge: Int, val pixels: Int) {
  fun fits(width: Int, height: Int): Boolean =
    width <= edge && height <= edge && width.toLong() * height <= pixels

  fun fit(width: Int, height: Int): Pair<Int, Int> {
    // Takes the stricter of the two scale factors, never above 1. For example, edge 100, pixels
    // 5000 and a 200x100 image give ratio 0.5, so 100x50.
    val ratio = min(
      1.0,
      min(
        edge.toDouble() / max(width, height),
        sqrt(pixels.toDouble() / (width.toLong() * height))
      )
    )
    val outWidth = (width * ratio).toInt().coerceIn(1, pixels)
    val outHeight = (height * ratio).toInt().coerceIn(1, pixels / outWidth)
    return outWidth to outHeight
  }
}
