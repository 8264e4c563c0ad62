/*
 * Draws a saturation/brightness square for a base colour and maps the touch point back to an RGB
 * value. The background is a solid `displayColor` drawable. Two unattached child views, a
 * white-to-transparent left-right overlay and a black-to-transparent bottom-top overlay, are drawn
 * over it in `onDraw`. Because those children belong to no hierarchy, `onMeasure`, `onLayout` and
 * `setLayoutParams` forward sizing to them by hand. `setDisplayColor` changes the base colour,
 * touches move the ring, and `getCurColor` reads the colour under the ring.
 */
package com.zenratix.dashen.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.zenratix.dashen.R

import dssy.dpToPx

class ColorPickerView(context: Context, attr: AttributeSet?) : View(context, attr) {
    private val paint = Paint()
    private val saturationView: View
    private val brightnessView: View
    /**
     * The ring radius is in raw pixels and is not converted from dp like the corner radius.
     */
    private val radius = 16F
    private var pickerX = 0F
    private var pickerY = 0F
    private var displayColor: Int
    /**
     * Ensures `onLayout` sets the starting picker position only once, so later layouts keep the
     * user's position.
     */
    private var initialized = false
    /**
     * Kept as a field so `setDisplayColor` can recolour it in place.
     */
    private val displayGradient: GradientDrawable

    init {
        val cornerRadius = 8F.dpToPx().toFloat()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3F
        paint.color = Color.WHITE

        saturationView = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.WHITE, Color.TRANSPARENT)
            ).apply {
                this.cornerRadius = cornerRadius
            }
        }

        brightnessView = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.BLACK, Color.TRANSPARENT)
            ).apply {
                this.cornerRadius = cornerRadius
            }
        }

        val attributes = context.obtainStyledAttributes(attr, R.styleable.ColorPickerView)
        // Reads the first attribute of the ColorPickerView styleable, falling back to red.
        displayColor = attributes.getColor(0, Color.RED)
        // A TypedArray must be recycled after use.
        attributes.recycle()

        displayGradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(displayColor, displayColor)
        ).apply {
            this.cornerRadius = cornerRadius
        }

        background = displayGradient
    }

    fun getCurColor(): Int {
        fun interpolate(start: Int, t: Float, end: Int): Int =
            (start + (end - start) * t).toInt()

        val positionX = pickerX / width
        val positionY = pickerY / height

        // Moving right pulls each channel from 255 toward the base colour, then moving down scales
        // it toward 0. Example: base (255,0,0) at x 0.5, y 0.5: green is 255-127.5 = 127, then
        // 127*0.5 gives 63; the result is (127,63,63).
        val minR = (0xff - ((displayColor shr 16) and 0xff)) * positionX
        val minG = (0xff - ((displayColor shr 8) and 0xff)) * positionX
        val minB = (0xff - (displayColor and 0xff)) * positionX

        val r = interpolate((255 - minR).toInt(), positionY, 0)
        val g = interpolate((255 - minG).toInt(), positionY, 0)
        val b = interpolate((255 - minB).toInt(), positionY, 0)

        return Color.rgb(r, g, b)
    }


    override fun onDraw(canvas: Canvas) {
        // The overlays are drawn after the background and before the ring, so the black overlay is
        // last among the gradients and the ring stays on top.
        saturationView.draw(canvas)
        brightnessView.draw(canvas)
        canvas.drawCircle(pickerX, pickerY, radius, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The children get the same bounds, so their gradients cover this view exactly.
        saturationView.layout(left, top, right, bottom)
        brightnessView.layout(left, top, right, bottom)

        if (!initialized) {
            initialized = true
            // `pickerY` stays 0, so the ring starts at the top-right corner, where `getCurColor`
            // returns `displayColor` itself.
            pickerX = (right - left).toFloat()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The children are measured with this view's own specs so they size the same.
        saturationView.measure(widthMeasureSpec, heightMeasureSpec)
        brightnessView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        (parent as ViewGroup).requestDisallowInterceptTouchEvent(true)
        // Clamping to the view bounds keeps `getCurColor`'s fractions within 0..1.
        pickerX = event.x
        pickerX = if (pickerX < 0) 0F else pickerX
        pickerX = if (pickerX > width) width.toFloat() else pickerX
        pickerY = event.y
        pickerY = if (pickerY < 0) 0F else pickerY
        pickerY = if (pickerY > height) height.toFloat() else pickerY

        // Nothing is notified here; callers read `getCurColor` when they need the colour.
        invalidate()
        return true
    }

    fun setDisplayColor(color: Int) {
        displayColor = color
        // Two equal stops give a solid fill; the ring position is left unchanged.
        displayGradient.colors = intArrayOf(displayColor, displayColor)
        invalidate()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        // The children need matching params because they are never added to a parent layout.
        saturationView.layoutParams = params
        brightnessView.layoutParams = params
    }
}
