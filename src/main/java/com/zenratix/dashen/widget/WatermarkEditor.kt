/*
 * Implements a watermark editor as a FrameLayout with three children stacked bottom to top: a
 * graffiti view, a WatermarkDrawer that paints every WatermarkItem, and a hidden StrokeTextView
 * used to render text into bitmaps. Each item stores its rectangle as fractions (0..1) of the
 * editor's width and height, plus scale, rotation and alpha. loadItemBounds converts those
 * fractions into the shared pixel rect itemBounds, which touch handling and drawing both
 * overwrite, so it must be reloaded before each use. Touches select, drag, rotate or scale the
 * selected item, or hit its delete and copy icons; changes go to the listener. exportBitmap
 * renders the drawer and stretches it to a requested size.
 */
package com.zenratix.dashen.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import com.zenratix.dashen.R
import dssy.EditorListener
import dssy.TextStyle
import dssy.WatermarkItem
import dssy.angleAround
import dssy.dpToPx
import dssy.isInsidePolygon
import kotlinx.coroutines.Dispatchers
import dssy.rotatedCorners
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class WatermarkEditor(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Scratch rect in view pixels, filled by loadItemBounds; onDraw also rewrites it with icon
     * rectangles, so its contents are valid only right after a loadItemBounds call.
     */
    private val itemBounds = RectF()
    /**
     * Holds the selected item's pixel rect while itemBounds is reused to place the icons around
     * it.
     */
    private val drawBounds = RectF()
    /**
     * Kept in draw order: later items are painted on top, and hit tests use lastOrNull so the
     * topmost item wins.
     */
    private val items = mutableListOf<WatermarkItem>()
    private val strokeWidth = 1f.dpToPx().toFloat()
    /**
     * Position of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag and to
     * hit-test the icons.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * When true, onInterceptTouchEvent returns false so touches reach the child views;
     * clearGraffitiAsync sets it back to false.
     */
    var touchLocked = false
    private var rotating: Boolean = false
    private var dragging: Boolean = false
    /**
     * Previous event position, updated at the end of onTouchEvent; dragging moves by the
     * difference from it.
     */
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private val graffitiView = GraffitiView(context, null)
    private val drawer = WatermarkDrawer(context, null)
    private var deleteIcon = loadIcon(R.drawable.ic_delete)
    private var copyIcon = loadIcon(R.drawable.ic_copy)
    private var rotateIcon = loadIcon(R.drawable.ic_rotate)
    /**
     * Kept invisible; its rendered bitmap becomes a text item's image and its style fields are
     * read into TextStyle.
     */
    val textView = StrokeTextView(context, null).apply {
        setTextColor(Color.WHITE)
        visibility = INVISIBLE
        gravity = Gravity.CENTER
        setPadding(8f.dpToPx(), 4f.dpToPx(), 8f.dpToPx(), 4f.dpToPx())
        setTextSize(15f)
    }
    var listener: EditorListener? = null

    /**
     * Adding order sets z-order: graffiti at the bottom, items above it, the text view on top.
     */
    init {
        addView(graffitiView, FrameLayout.LayoutParams(-1, -1))
        addView(drawer, FrameLayout.LayoutParams(-1, -1))
        addView(textView, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER
        })
    }

    fun addImage(bitmap: Bitmap) {
        clearSelection(false)

        // The image gets half the editor width, and its height fraction keeps the bitmap's aspect
        // ratio in pixels; width / 2 is integer division. Example: editor 1000x2000, bitmap
        // 400x200 gives 500 * 0.5 / 2000 = 0.125, so top 0.4375 and bottom 0.5625.
        val itemHeight = width / 2 * (bitmap.height.toFloat() / bitmap.width) / height
        val baseY = (1 - itemHeight) / 2

        // type 2: image watermark
        val item = WatermarkItem(
            bitmap = bitmap,
            left = .25f,
            top = baseY,
            right = .75f,
            bottom = (1 + itemHeight) / 2,
            selected = true,
            type = 2
        )
        items.add(item)
        listener?.onItemSelected(item)
        listener?.onItemCountChanged(items.size)
        drawer.invalidate()
    }

    fun addText() {
        clearSelection(false)

        // The new item starts from the text view rendered with empty text; its pixel size divided
        // by the editor size gives the fractions used to centre it.
        textView.text = ""
        val bitmap = textView.toBitmap()
        val itemWidth = bitmap.width.toFloat() / width
        val itemHeight = bitmap.height.toFloat() / height
        val styleInfo = TextStyle(
            textView.text,
            textView.currentTextColor,
            textView.scaledTextSize,
            textView.strokeWidth,
            textView.strokeColor,
            textView.shadowColor,
            textView.backgroundColor,
            textView.letterSpacing,
            textView.lineSpacingExtra
        )
        // type 3: text watermark
        val item = WatermarkItem(
            bitmap = bitmap,
            left = (1 - itemWidth) / 2,
            top = (1 - itemHeight) / 2,
            right = (1 + itemWidth) / 2,
            bottom = (1 + itemHeight) / 2,
            selected = true,
            type = 3,
            textStyle = styleInfo
        )
        items.add(item)
        listener?.onItemSelected(item)
        listener?.onItemCountChanged(items.size)
        drawer.invalidate()
    }

    /**
     * Callers that report a new selection themselves pass false to skip the null callback.
     */
    fun clearSelection(notify: Boolean) {
        items.forEach {
            it.selected = false
        }
        if (notify) {
            listener?.onItemSelected(null)
        }
        drawer.invalidate()
    }

    /**
     * Ignores scale and rotation; those are applied later by rotatedCorners for hit tests or by
     * the canvas when drawing.
     */
    fun loadItemBounds(item: WatermarkItem) {
        itemBounds.set(
            width * item.left,
            height * item.top,
            width * item.right,
            height * item.bottom,
        )
    }

    fun getSelectedItem(): WatermarkItem? {
        // Every selection path clears the others first, so at most one item is selected.
        return items.lastOrNull { it.selected }
    }

    /**
     * Keeps its own immutable copy of the drawable's bitmap; this copy is what
     * onDetachedFromWindow recycles.
     */
    private fun loadIcon(id: Int): Bitmap? =
        ContextCompat.getDrawable(context, id)?.toBitmap()?.let {
            it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
        }

    /**
     * Icons recycled by an earlier detach are reloaded, so a view attached again still has usable
     * bitmaps.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (deleteIcon?.isRecycled == true) deleteIcon = loadIcon(R.drawable.ic_delete)
        if (copyIcon?.isRecycled == true) copyIcon = loadIcon(R.drawable.ic_copy)
        if (rotateIcon?.isRecycled == true) rotateIcon = loadIcon(R.drawable.ic_rotate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        deleteIcon?.recycle()
        copyIcon?.recycle()
        rotateIcon?.recycle()
    }

    /**
     * Takes every touch for itself unless touchLocked, in which case the children handle it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return !touchLocked
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        // Same object as itemBounds, so each loadItemBounds call also refreshes this alias.
        val bounds = itemBounds
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                // Only the already selected item can be rotated or dragged; a tap on another item
                // selects it on ACTION_UP instead.
                val hit = getSelectedItem()
                if (hit != null) {
                    loadItemBounds(hit)
                    // The corner indices pair with the icons onDraw places: 3 is rotate, 0 is
                    // delete, 2 is copy.
                    val corners = bounds.rotatedCorners(hit.scale, hit.rotation)
                    rotateIcon?.let {
                        val iconWidth = it.width / 2
                        val iconHeight = it.height / 2
                        // Hit box is an icon-sized rectangle centred on the corner, in view
                        // pixels.
                        if (x > corners[3].first - iconWidth && x < corners[3].first + iconWidth &&
                            y > corners[3].second - iconHeight && y < corners[3].second + iconHeight
                        ) {
                            rotating = true
                            // Returning early skips the lastX/lastY update, which only dragging
                            // reads.
                            return true
                        }
                    }
                    // Dragging starts only when the press falls inside the rotated and scaled
                    // outline.
                    if (Pair(x, y).isInsidePolygon(corners)) {
                        dragging = true
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Pixel delta since the previous event, turned into fractions: a 10 px move on
                    // a 1000 px wide editor gives 0.01.
                    val offsetX = (x - lastX) / width
                    val offsetY = (y - lastY) / height
                    // dragging is only set while an item is selected, so last finds one.
                    val newLeft = items.last { it.selected }
                    newLeft.moveWithinBounds(offsetX, offsetY)
                    drawer.invalidate()
                }
                if (rotating) {
                    val currentItem = items.last { it.selected }
                    loadItemBounds(currentItem)
                    // Scale and rotation are set absolutely, not incrementally. Scale is the
                    // finger's distance from the centre over the unscaled half-diagonal: for a
                    // 200x200 rect centred at (100,100) the half-diagonal is about 141.4, so a
                    // finger at (300,100) gives a scale of about 1.41. Rotation is the finger's
                    // angle minus the angle of the unrotated bottom-right corner.
                    val centerX = bounds.left + bounds.width() / 2
                    val centerY = bounds.top + bounds.height() / 2
                    val hypotenuse = sqrt(
                        (bounds.right - centerX).toDouble().pow(2.0) +
                                (bounds.bottom - centerY).toDouble().pow(2.0)
                    )
                    val distance = sqrt(
                        (x - centerX).toDouble().pow(2.0) + (y - centerY).toDouble().pow(2.0)
                    )
                    val baseAngle = Pair(
                        bounds.right,
                        bounds.bottom
                    ).angleAround(Pair(centerX, centerY))
                    val currentAngle = Pair(x, y).angleAround(Pair(centerX, centerY))
                    val angleDelta = currentAngle - baseAngle

                    currentItem.scale = (distance / hypotenuse).toFloat()
                    currentItem.rotation = angleDelta
                    drawer.invalidate()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A tap is an up or cancel within 5 px of the down point on both axes; longer
                // moves only end the gesture.
                val dx = x - downX
                val dy = y - downY
                if (abs(dx) <= 5f && abs(dy) <= 5f) {
                    val hit = getSelectedItem()
                    if (hit != null) {
                        loadItemBounds(hit)
                        val corners = bounds.rotatedCorners(hit.scale, hit.rotation)
                        // Delete is tested before copy, both against the down position, not the up
                        // position.
                        deleteIcon?.let {
                            val iconWidth = it.width / 2
                            val iconHeight = it.height / 2
                            if (downX > corners[0].first - iconWidth && downX < corners[0].first + iconWidth &&
                                downY > corners[0].second - iconHeight && downY < corners[0].second + iconHeight
                            ) {
                                items.remove(hit)
                                drawer.invalidate()
                                listener?.onItemSelected(null)
                                listener?.onItemCountChanged(items.size)
                                return true
                            }
                        }
                        copyIcon?.let {
                            val iconWidth = it.width / 2
                            val iconHeight = it.height / 2
                            if (downX > corners[2].first - iconWidth && downX < corners[2].first + iconWidth &&
                                downY > corners[2].second - iconHeight && downY < corners[2].second + iconHeight
                            ) {
                                // The clone shares the original's bitmap object, while its text
                                // style is duplicated through copy().
                                val cloned = with(hit) {
                                    WatermarkItem(
                                        bitmap = bitmap,
                                        left = left,
                                        top = top,
                                        right = right,
                                        bottom = bottom,
                                        scale = scale,
                                        rotation = rotation,
                                        alpha = alpha,
                                        selected = true,
                                        type = type,
                                        textStyle = textStyle?.copy()
                                    )
                                }
                                // Offsets the clone by 0.1 on each axis, clamped to the editor, so
                                // a copy of an item at the bottom-right edge can land exactly on
                                // top of it.
                                cloned.moveWithinBounds(0.1f, 0.1f)
                                items.add(cloned)
                                hit.selected = false
                                drawer.invalidate()
                                listener?.onItemSelected(cloned)
                                listener?.onItemCountChanged(items.size)
                                return true
                            }
                        }
                    }
                    // A tap anywhere else reselects the topmost item whose rotated outline
                    // contains the down point; loadItemBounds runs for each candidate inside the
                    // predicate.
                    clearSelection(false)
                    val touched = items.lastOrNull {
                        loadItemBounds(it)
                        Pair(downX, downY).isInsidePolygon(
                            bounds.rotatedCorners(
                                it.scale,
                                it.rotation
                            )
                        )
                    }
                    if (touched != null) {
                        touched.selected = true
                    }
                    // The listener hears only real changes: tapping the already selected item
                    // keeps it selected without a callback.
                    if (hit != touched) {
                        listener?.onItemSelected(touched)
                    }
                    drawer.invalidate()
                }
                // Gesture flags reset after every up or cancel, whether it was a tap or not.
                dragging = false
                rotating = false
            }
        }
        lastX = x
        lastY = y
        return true
    }

    /**
     * Must run in a coroutine; a null layer means nothing is added as an item.
     */
    suspend fun clearGraffitiAsync(croppedRect: Boolean, canvasSize: Pair<Int, Int>) {
        touchLocked = false
        // The clearing runs on the IO dispatcher. The stroke list is cleared and the view
        // redrawn after that returns, back on the caller's context.
        val layer = withContext(Dispatchers.IO) {
            GraffitiView.clearGraffiti(croppedRect, graffitiView, canvasSize)
        }
        // A kept drawing becomes a watermark (type 1) over the whole editor.
        if (layer != null) items.add(WatermarkItem(layer, 0f, 0f, 1f, 1f, type = 1))
        drawer.invalidate()
        // Strokes are discarded only after the layer has been produced from them.
        graffitiView.graffitis.clear()
        graffitiView.invalidate()
    }

    /**
     * Removes images and text only; graffiti layers (type 1) remain.
     */
    fun removeItems() {
        items.removeIf {
            when (it.type) {
                2, 3 -> true
                else -> false
            }
        }
        listener?.onItemSelected(null)
        listener?.onItemCountChanged(items.size)
        drawer.invalidate()
    }

    fun setPaintAlpha(alpha: Int) {
        graffitiView.setPaintAlpha(alpha)
    }

    fun setPaintColor(color: Int) {
        graffitiView.setPaintColor(color)
    }

    fun setPaintSize(size: Float) {
        graffitiView.setPaintSize(size)
    }

    /**
     * Requires a selected item: first throws NoSuchElementException when none is selected.
     */
    fun setCurWatermarkAlpha(alpha: Int) {
        val item = items.first { it.selected }
        item.alpha = alpha
        drawer.invalidate()
    }

    fun replaceSelectedImage(bitmap: Bitmap) {
        val item = items.first { it.selected }
        item.bitmap = bitmap
        // Keeps width and top and recomputes bottom so the new bitmap keeps its pixel aspect
        // ratio. Example: width fraction 0.5, editor 1000x2000, bitmap 300x600 gives 0.5 * 1000 *
        // 2 / 2000 = 0.5, so bottom = top + 0.5.
        item.bottom = (item.right - item.left) * width *
                (bitmap.height.toFloat() / bitmap.width) / height + item.top
        drawer.invalidate()
    }

    /**
     * Expects textView to already show the edited text; the item is re-rendered and resized around
     * its existing centre.
     */
    fun updateSelectedText() {
        val item = getSelectedItem()
        if (item == null || item.type != 3) {
            return
        }
        val bitmap = textView.toBitmap()
        val itemWidth = bitmap.width.toFloat() / width
        val itemHeight = bitmap.height.toFloat() / height
        val centerX = item.left + (item.right - item.left) / 2f
        val centerY = item.top + (item.bottom - item.top) / 2f
        item.bitmap = bitmap
        item.left = centerX - itemWidth / 2f
        item.right = centerX + itemWidth / 2f
        item.top = centerY - itemHeight / 2f
        item.bottom = centerY + itemHeight / 2f
        // Type 3 items get a textStyle from addText, and copies keep a copy of it, so this is
        // non-null here.
        item.textStyle!!.apply {
            text = textView.text
            textColor = textView.currentTextColor
            textSize = textView.scaledTextSize
            strokeWidth = textView.strokeWidth
            strokeColor = textView.strokeColor
            shadowColor = textView.shadowColor
            backgroundColor = textView.backgroundColor
            letterSpacing = textView.letterSpacing
            lineSpacingExtra = textView.lineSpacingExtra
        }
        drawer.invalidate()
    }

    /**
     * Deselecting first keeps the outline and icons out of the capture. The drawer is captured at
     * view size and stretched to size, so the aspect ratio changes if the two differ.
     */
    fun exportBitmap(size: Pair<Int, Int>): Bitmap {
        clearSelection(true)
        val targetWidth = size.first
        val targetHeight = size.second
        val exportedDrawer = drawer.drawToBitmap()

        val stretchMatrix = Matrix().apply {
            postScale(
                targetWidth.toFloat() / exportedDrawer.width,
                targetHeight.toFloat() / exportedDrawer.height,
                0f,
                0f
            )
        }

        return Bitmap.createBitmap(
            targetWidth,
            targetHeight,
            Bitmap.Config.ARGB_8888
        ).also { result ->
            Canvas(result).apply {
                val scaleX = targetWidth.toFloat() / exportedDrawer.width
                val scaleY = targetHeight.toFloat() / exportedDrawer.height
                scale(scaleX, scaleY, 0f, 0f)
                drawBitmap(exportedDrawer, 0f, 0f, null)
                // The intermediate capture is recycled once it has been drawn into the result.
                exportedDrawer.recycle()
            }
        }
    }

    @SuppressLint("ViewConstructor")
    inner class WatermarkDrawer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
        /**
         * One paint is shared by all items; alpha is set per item and reset to 0xff after each
         * bitmap so the outline and icons draw opaque.
         */
        private val paint = Paint()

        init {
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
        }

        override fun onDraw(canvas: Canvas) {
            // Items are painted in list order, which matches the topmost-wins hit tests.
            items.forEach { item ->
                canvas.save()

                // The bitmap is drawn into the unscaled rect, with rotation and scale around its
                // centre applied by the canvas, so the on-screen shape matches what rotatedCorners
                // tests against.
                loadItemBounds(item)
                canvas.rotate(
                    item.rotation,
                    itemBounds.left + itemBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2
                )
                val scale = item.scale
                canvas.scale(
                    scale,
                    scale,
                    itemBounds.left + itemBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2
                )

                paint.alpha = item.alpha
                canvas.drawBitmap(item.bitmap, null, itemBounds, paint)
                paint.alpha = 0xff

                if (item.selected) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = strokeWidth
                    paint.color = Color.WHITE
                    // The original rect is kept here because itemBounds is overwritten for each
                    // icon, and after drawing it is left holding the last icon's rect.
                    drawBounds.set(itemBounds)
                    canvas.drawRect(itemBounds, paint)

                    // Icons are centred on corners of the item rect inside the rotated canvas:
                    // delete top-left, copy bottom-left, rotate bottom-right.
                    deleteIcon?.let {
                        val iconWidth = it.width / 2
                        val iconHeight = it.height / 2
                        itemBounds.left = drawBounds.left - iconWidth
                        itemBounds.right = drawBounds.left + iconWidth
                        itemBounds.top = drawBounds.top - iconHeight
                        itemBounds.bottom = drawBounds.top + iconHeight
                        canvas.drawBitmap(it, null, itemBounds, null)
                    }

                    copyIcon?.let {
                        val iconWidth = it.width / 2
                        val iconHeight = it.height / 2
                        itemBounds.left = drawBounds.left - iconWidth
                        itemBounds.right = drawBounds.left + iconWidth
                        itemBounds.top = drawBounds.bottom - iconHeight
                        itemBounds.bottom = drawBounds.bottom + iconHeight
                        canvas.drawBitmap(it, null, itemBounds, null)
                    }

                    rotateIcon?.let {
                        val iconWidth = it.width / 2
                        val iconHeight = it.height / 2
                        itemBounds.left = drawBounds.right - iconWidth
                        itemBounds.right = drawBounds.right + iconWidth
                        itemBounds.top = drawBounds.bottom - iconHeight
                        itemBounds.bottom = drawBounds.bottom + iconHeight
                        canvas.drawBitmap(it, null, itemBounds, null)
                    }
                }

                canvas.restore()
            }
        }
    }

    companion object {
        /**
         * Shifts an item by fractions while keeping its size and keeping it inside 0..1. Example:
         * left 0.6, right 0.9, dx 0.2 gives left min(0.8, 0.7) = 0.7 and right min(1.1, 1) = 1.0.
         */
        private fun WatermarkItem.moveWithinBounds(dx: Float, dy: Float) {
            val itemWidth = right - left
            val itemHeight = bottom - top
            left = (left + dx).coerceAtMost(1 - itemWidth).coerceAtLeast(0f)
            top = (top + dy).coerceAtMost(1 - itemHeight).coerceAtLeast(0f)
            right = (right + dx).coerceAtMost(1f).coerceAtLeast(itemWidth)
            bottom = (bottom + dy).coerceAtMost(1f).coerceAtLeast(itemHeight)
        }
    }
}
