package dssy

import android.graphics.Bitmap
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** The text style a text watermark was drawn with, kept to redraw it. */
data class TextStyle(
    var text: CharSequence,
    var textColor: Int,
    var textSize: Float,
    var strokeWidth: Float,
    var strokeColor: Int,
    var shadowColor: Int,
    var backgroundColor: Int,
    var letterSpacing: Float,
    var lineSpacingExtra: Float,
)

/**
 * One watermark of a WatermarkEditor: its bitmap and bounds relative to the editor (0..1), scaled
 * and rotated about its centre. type 2 is an image, 3 a text.
 */
class WatermarkItem(
    var bitmap: Bitmap,
    var left: Float,
    var top: Float,
    var right: Float,
    var bottom: Float,
    var scale: Float = 1f,
    var rotation: Float = 0f,
    var alpha: Int = 0xff,
    var selected: Boolean = false,
    var type: Int,
    var textStyle: TextStyle? = null,
)

/** What a WatermarkEditor tells its screen. */
interface EditorListener {
    fun onItemSelected(item: WatermarkItem?)

    fun onItemCountChanged(count: Int)
}

/** The corners left-top, right-top, left-bottom, right-bottom, scaled and rotated (degrees) about the centre. */
fun RectF.rotatedCorners(scale: Float, rotation: Float): List<Pair<Float, Float>> {
    val cx = centerX()
    val cy = centerY()
    val rad = Math.toRadians(rotation.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    return listOf(left to top, right to top, left to bottom, right to bottom).map { (x, y) ->
        val dx = (x - cx) * scale
        val dy = (y - cy) * scale
        (cx + dx * c - dy * s) to (cy + dx * s + dy * c)
    }
}

/** Whether this point lies inside the quadrilateral of rotatedCorners. */
fun Pair<Float, Float>.isInsidePolygon(corners: List<Pair<Float, Float>>): Boolean {
    val ring = listOf(corners[0], corners[1], corners[3], corners[2])
    var inside = false
    var j = ring.size - 1
    for (i in ring.indices) {
        val (xi, yi) = ring[i]
        val (xj, yj) = ring[j]
        if ((yi > second) != (yj > second) && first < (xj - xi) * (second - yi) / (yj - yi) + xi) {
            inside = !inside
        }
        j = i
    }
    return inside
}

/** The angle in degrees of this point seen from center. */
fun Pair<Float, Float>.angleAround(center: Pair<Float, Float>): Float =
    Math.toDegrees(atan2((second - center.second).toDouble(), (first - center.first).toDouble())).toFloat()
