/*
 * Draws a horizontal, pill-shaped colour bar and lets the user drag a thumb along it. The
 * background is a seven-stop left-to-right gradient, and a white ring marks the thumb. Each touch
 * moves `thumbX`, clamped to the view width. If the thumb moved and a listener is set,
 * `getCurColor` finds the colour under the thumb and pushes it to the holder's ColorPickerView
 * through `setDisplayColor`. `onDraw` clamps only the drawn ring, so it stays inside the rounded
 * ends, while `thumbX` itself can reach 0 and `width`.
 */
package com.zenratix.dashen.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import dssy.ColorPickerHolder
import dssy.dpToPx
import dssy.OnBaseColorChangedListener

class BaseColorView(context: Context, attr: AttributeSet?) : View(context, attr) {
    private val paint = Paint()
    /**
     * The stroke width in pixels; `onDraw` subtracts it from the height so the ring's stroke fits
     * inside the view vertically.
     */
    private val strokeWidth = 2.6F.dpToPx().toFloat()
    /**
     * Thumb position in view pixels, kept within 0..width by `onTouchEvent`; it starts at 0, which
     * maps to the first stop.
     */
    private var thumbX = 0F

    /**
     * The first and last stops are equal, so both ends of the bar match. `getCurColor` splits the
     * width into six equal segments, one between each pair of neighbouring stops.
     */
    private val colors = intArrayOf(
        Color.parseColor("#FF0000"), Color.parseColor("#FFED2C"), Color.parseColor("#56FF3A"),
        Color.parseColor("#42C6FF"), Color.parseColor("#3145FF"), Color.parseColor("#C039FF"),
        Color.parseColor("#FF0000")
    )

    companion object {
        @JvmStatic
        fun interpolateColor(start: Int, t: Float, end: Int): Int {
            val startR = (start shr 16) and 0xFF
            val startG = (start shr 8) and 0xFF
            val startB = start and 0xFF

            val endR = (end shr 16) and 0xFF
            val endG = (end shr 8) and 0xFF
            val endB = end and 0xFF

            val r = (startR + (endR - startR) * t).toInt()
            val g = (startG + (endG - startG) * t).toInt()
            val b = startB + ((endB - startB) * t).toInt()

            return Color.rgb(r, g, b)
        }
    }

    private var colorListener: (OnBaseColorChangedListener)? = null

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.WHITE

        // The huge corner radius fully rounds the ends, and the 1.3dp top and bottom inset makes
        // the bar thinner than the view, so the ring overhangs it.
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            cornerRadius = Float.MAX_VALUE
        }.let {
            InsetDrawable(it, 0, 1.3F.dpToPx(), 0, 1.3F.dpToPx())
        }
    }

    fun setOnBaseColorChangedListener(listener: OnBaseColorChangedListener?) {
        colorListener = listener
    }

    private fun getCurColor(): Int {
        // Example: with width 600 and thumbX 150, position is 0.25, which falls in the second
        // branch; t = 6*(0.25-1/6) = 0.5, halfway between stops 1 and 2.
        val position = thumbX / width
        return if (position < 1 / 6F) {
            interpolateColor(colors[0], 6 * position, colors[1])
        } else if (position < 2 / 6F) {
            interpolateColor(colors[1], 6 * (position - 1 / 6F), colors[2])
        } else if (position < 3 / 6F) {
            interpolateColor(colors[2], 6 * (position - 2 / 6F), colors[3])
        } else if (position < 4 / 6F) {
            interpolateColor(colors[3], 6 * (position - 3 / 6F), colors[4])
        } else if (position < 5 / 6F) {
            interpolateColor(colors[4], 6 * (position - 4 / 6F), colors[5])
        } else if (position <= 6 / 6F) {
            interpolateColor(colors[5], 6 * (position - 5 / 6F), colors[6])
        } else {
            0
        }
    }

    override fun onDraw(canvas: Canvas) {
        val radius = (height - strokeWidth) / 2F

        val centerY = height / 2F

        // keep the thumb circle fully inside the rounded bar
        val minCenterX = centerY
        val maxCenterX = width - centerY

        // Example: with height 40 and width 300 the drawn centre stays within 20..280, so a thumbX
        // of 5 draws at 20.
        var centerX = if (thumbX < minCenterX) {
            minCenterX
        } else {
            thumbX
        }

        centerX = if (centerX > maxCenterX) {
            maxCenterX
        } else {
            centerX
        }

        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        (parent as ViewGroup).requestDisallowInterceptTouchEvent(true)

        // Keeps the previous position so the colour is recomputed only when the thumb actually
        // moves.
        val lastX = thumbX
        var curX = event.x
        curX = if (curX < 0) 0F else curX
        curX = if (curX > width) width.toFloat() else curX
        thumbX = curX

        if (curX != lastX) {
            // The listener is never called itself. It is cast to ColorPickerHolder, and that
            // holder's picker view receives the new colour.
            colorListener?.let {
                val displayColor = getCurColor()
                (it as ColorPickerHolder).colorPickerView.setDisplayColor(displayColor)
            }
        }

        invalidate()
        // Returning true consumes the gesture, so the following move events keep arriving here.
        return true
    }
}
