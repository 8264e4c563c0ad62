/*
 * Hosts a photo with a transparent stroke overlay for erasing, and a magnifier that shows the area
 * under the finger. loadBitmap decodes the source file and shrinks the image view to the bitmap's
 * aspect ratio. GestureView records each touch stroke as a step in steps at curStepIndex and
 * redraws only the steps after the newest one that has a cached result bitmap. showCurrentStep
 * shows that cached result, or the original, beneath those strokes. getGestureBitmap renders the
 * strokes as a white-on-black mask at the original bitmap's size, so loadBitmap must have finished
 * before it or getOriginalImageBitmap is called.
 */
package com.zenratix.dashen.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.UNSET
import com.bumptech.glide.Glide
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.ImageEraseActivity
import dssy.BitmapCache
import androidx.core.view.drawToBitmap
import dssy.BitmapUtil
import dssy.CircleStroke
import dssy.EraseListener
import dssy.EraseStep
import dssy.FloatPoint
import dssy.HideMagnifierListener
import dssy.LineStroke
import dssy.ShowMagnifierListener
import dssy.StepBitmapTarget
import dssy.StepHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.abs
import kotlin.math.min

/**
 * A ConstraintLayout with three children added in init: the image, a stroke overlay sized to the
 * image, and a square magnifier pinned to the top-left or top-right corner.
 */
class ImageEraseEditor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {
    ////// 常量 //////
    companion object {
        /**
         * Minimum movement in pixels, on either axis, before a new curve point is recorded.
         */
        const val TOUCH_THRESHOLD: Float = 3F
        /**
         * Modes chosen with setEraseMode; for any other value onTouchEvent records nothing but
         * still redraws and consumes the event.
         */
        const val ERASE_MODE_LINE: Int = 1
        const val ERASE_MODE_CIRCLE: Int = 2
    }
    ////// 模块 //////
    @JvmField var listener: EraseListener? = null
    /**
     * Entries at or after this index are undone steps; they stay in steps until the next
     * ACTION_DOWN truncates the list there.
     */
    @JvmField var curStepIndex = 0 //当前进行到第 curStepIndex 步（从0到steps.size）
    /**
     * Stays null until loadBitmap runs; the !! reads in getGestureBitmap and
     * getOriginalImageBitmap throw before then.
     */
    private var originalBitmap: Bitmap? = null
    private var eraseMode: Int = ERASE_MODE_LINE
    @JvmField val steps: StepHistory = StepHistory(this)
    /**
     * Looked up by a step's result key in showCurrentStep; on a miss the bitmap is loaded through
     * Glide instead.
     */
    val bitmapCache = BitmapCache()
    val imageView = AppCompatImageView(context)
    @JvmField val gestureView = GestureView(context)
    @JvmField val magnifier = CustomMagnifier(context)
    ////// 方法 //////
    init {
        // The overlay's constraints refer to this id, so it must be set before the overlay's
        // params are built.
        imageView.id = generateViewId()
        val imageParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        ).apply {
            topToTop = PARENT_ID
            bottomToBottom = PARENT_ID
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
        }
        // MATCH_CONSTRAINT on all four sides of the image view makes the overlay take the image
        // view's bounds, so stroke coordinates are in the same space as the displayed image.
        val gestureParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).apply {
            topToTop = imageView.id
            bottomToBottom = imageView.id
            startToStart = imageView.id
            endToEnd = imageView.id
        }
        // Zero size with a percent width and a 1:1 ratio gives a square whose side is that
        // fraction of the editor's width.
        val magnifyParams = ConstraintLayout.LayoutParams(0, 0).apply {
            topToTop = PARENT_ID
            startToStart = PARENT_ID
            matchConstraintPercentWidth = .4545454545f
            dimensionRatio = "1:1"
        }
        addView(imageView, imageParams)
        addView(gestureView, gestureParams)
        addView(magnifier, magnifyParams)
        // ACTION_MOVE refreshes the magnifier only while it is VISIBLE.
        magnifier.setVisibility(View.INVISIBLE)
        // 55 matches GestureView's default stroke width, so the magnifier and the stroke agree
        // before setGestureWidth is called.
        setMagnifierSize(55F)
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        originalBitmap?.recycle()
    }
    /**
     * Runs before the child views get each event; it only updates the magnifier and returns the
     * default result, so gestureView still receives the gesture.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                magnifier.animate().alpha(1F).setDuration(300).setListener(ShowMagnifierListener(this@ImageEraseEditor)).start()
                // Snapshot of the image and the strokes, sized to the whole editor, shown inside
                // the magnifier.
                val result = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(result)
                val matrix = Matrix().apply {
                    // Translation that puts the touch point at the magnifier's center, adding the
                    // image view's centering offset because it is drawn at the canvas origin.
                    // Example: editor 1000 wide, image 800, magnifier 200, touch x 300: dx =
                    // -(300-100) + 100 = -100, so image x 200 lands at 100.
                    val dx = -(event.x - magnifier.width / 2) + (width - imageView.width) / 2
                    val dy = -(event.y - magnifier.height / 2) + (height - imageView.height) / 2
                    setTranslate(dx, dy)
                }
                imageView.draw(canvas)
                gestureView.draw(canvas)
                magnifier.setImageBitmap(result)
                magnifier.setImageMatrix(matrix)
                //移动放大镜的位置，防止放大镜挡住手指操作的位置
                val params = (magnifier.layoutParams as ConstraintLayout.LayoutParams)
                // The magnifier's current left edge: 0 when pinned to the start, else flush with
                // the right side.
                val leftMargin = if (params.startToStart == PARENT_ID) 0f else (width - magnifier.width).toFloat()
                val normalPoint = FloatPoint(event.x, event.y)
                val magnifierPoint = FloatPoint(leftMargin, 0f)
                // If the finger is under the magnifier, it is moved to the opposite corner.
                if (BitmapUtil.isOverlapping(magnifier, normalPoint, magnifierPoint)) {
                    if (params.startToStart == PARENT_ID) {
                        params.startToStart = UNSET
                        params.endToEnd = PARENT_ID
                    } else {
                        params.startToStart = PARENT_ID
                        params.endToEnd = UNSET
                    }
                }
                // Reassigning the params makes the changed constraints take effect.
                magnifier.setLayoutParams(params)
            }
            MotionEvent.ACTION_MOVE -> {
                if (magnifier.visibility == VISIBLE) {
                    val result = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(result)
                    val matrix = Matrix().apply {
                        val dx = -(event.x - magnifier.width / 2) + (width - imageView.width) / 2
                        val dy = -(event.y - magnifier.height / 2) + (height - imageView.height) / 2
                        setTranslate(dx, dy)
                    }
                    imageView.draw(canvas)
                    gestureView.draw(canvas)
                    magnifier.setImageBitmap(result)
                    magnifier.setImageMatrix(matrix)
                    //移动放大镜的位置，防止放大镜挡住手指操作的位置
                    val params = (magnifier.layoutParams as ConstraintLayout.LayoutParams)
                    val leftMargin = if (params.startToStart == PARENT_ID) 0f else (width - magnifier.width).toFloat()
                    val normalPoint = FloatPoint(event.x, event.y)
                    val magnifierPoint = FloatPoint(leftMargin, 0f)
                    if (BitmapUtil.isOverlapping(magnifier, normalPoint, magnifierPoint)) {
                        if (params.startToStart == PARENT_ID) {
                            params.startToStart = UNSET
                            params.endToEnd = PARENT_ID
                        } else {
                            params.startToStart = PARENT_ID
                            params.endToEnd = UNSET
                        }
                    }
                    magnifier.setLayoutParams(params)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The magnifier fades to 0.3 alpha rather than disappearing.
                magnifier.animate().alpha(.3f).setDuration(300).setListener(HideMagnifierListener(this@ImageEraseEditor)).start()
            }
        }
        return super.onInterceptTouchEvent(event)
    }
    /**
     * 加载原图
     */
    suspend fun loadBitmap(file: File) {
        // Options is kept so outWidth and outHeight can be read after decoding.
        val opts = BitmapFactory.Options()
        withContext(Dispatchers.IO) {
            originalBitmap = BitmapFactory.decodeFile(file.absolutePath, opts)
        }
        // Compares height/width ratios to shrink one side of the image view. Example: bitmap
        // 2000x1000 gives 0.5, view 1000x1500 gives 1.5; 0.5 < 1.5, so height becomes 1000*0.5 =
        // 500 and the width stays as laid out. The view's own width and height are used, so this
        // must run after layout.
        val bmRatio = opts.outHeight.toFloat() / opts.outWidth
        val viewRatio = height.toFloat() / width
        val params = imageView.layoutParams
        if (bmRatio > viewRatio) {
            params.width = (height / bmRatio).toInt()
        } else if (bmRatio < viewRatio) {
            params.height = (width * bmRatio).toInt()
        }
        imageView.setImageBitmap(originalBitmap)
    }
    /**
     * 显示当前的结果，即当前的擦除记录。
     */
    fun showCurrentStep() {
        // Only applied steps (indices below curStepIndex) count; the newest one with a result is
        // the base image, and GestureView draws the later steps on top.
        val currentStep = steps.subList(0, curStepIndex).lastOrNull { it.result != null }
        if (currentStep == null) {
            imageView.setImageBitmap(originalBitmap)
        } else {
            // The same key serves as the cache lookup and, through key(), as the Glide load
            // source.
            val key = currentStep.result!!
            val bitmap = bitmapCache.getOrDefault(key, null)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                // The load is asynchronous; until StepBitmapTarget receives it, the image view
                // keeps showing its previous bitmap.
                Glide.with(this).asBitmap().load(key.key()).into(StepBitmapTarget(this, key))
            }
        }
    }
    /**
     * Builds the stroke mask: strokes in white on black, scaled to the original bitmap's pixel
     * size.
     */
    fun getGestureBitmap(): Bitmap{
        val w = originalBitmap!!.width
        val h = originalBitmap!!.height
        gestureView.apply {
            // The overlay is switched to black and white only for this capture, then restored to
            // white-off and transparent afterwards.
            setBackgroundColor(Color.BLACK)
            setMColorBeWhite(true)
            val bitmap = gestureView.drawToBitmap()
            setMColorBeWhite(false)
            val matrix = Matrix()
            // Stretches the overlay snapshot to the original's size. Example: overlay 500x250,
            // original 2000x1000 gives a 4x scale on both axes.
            matrix.postScale(w/bitmap.width.toFloat(), h/bitmap.height.toFloat(), 0f, 0f)
            val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawBitmap(bitmap,matrix,Paint())
            setBackgroundColor(Color.TRANSPARENT)
            return result
        }
    }
    /**
     * Also resizes the magnifier's paint so its preview matches the stroke width.
     */
    fun setGestureWidth(gestureWidth: Float) {
        gestureView.setGestureWidth(gestureWidth)
        setMagnifierSize(gestureWidth)
    }
    fun setListener(listener: EraseListener) {
        this.listener = listener
    }
    fun getCurImageBitmap(): Bitmap {
        // Throws if the image view holds no drawable or a drawable that is not a BitmapDrawable.
        return (imageView.drawable as BitmapDrawable).bitmap
    }
    fun getCurStepIndex(): Int {
        return curStepIndex
    }
    fun getOriginalImageBitmap(): Bitmap {
        return originalBitmap!!
    }
    fun setEraseMode(mode: Int) {
        eraseMode = mode
    }
    fun setMagnifierSize(size: Float) {
        magnifier.setPaintSize(size)
    }

    ////// 内部类 //////
    inner class GestureView(context: Context): View(context) {
        //用于展示笔（画笔）触屏的路径
        private val paint: Paint = Paint()
        private val path: Path = Path()
        /**
         * 10px dashes with 10px gaps, used for a circle outline still being drawn.
         */
        private val dashEffect: DashPathEffect = DashPathEffect(floatArrayOf(10F, 10F), 0F)
        lateinit var currentLine: LineStroke
        lateinit var currentCircle: CircleStroke
        private val normalColor: Int
        private val dashColor: Int
        /**
         * When true, every stroke is drawn in plain white; getGestureBitmap sets it while
         * capturing the mask.
         */
        private var colorBeWhite: Boolean = false
        var lastX: Float = 0F
        var lastY: Float = 0F
        /**
         * Read at each ACTION_DOWN, so changing it does not alter strokes already recorded.
         */
        private var gestureWidth = 55F

        init {
            paint.apply{
                isAntiAlias = true
                style = Paint.Style.STROKE
            }
            normalColor = this.context.getColor(R.color.bg_white_be_primary_dark_default)
            dashColor = this.context.getColor(R.color.bg_red_1_dark_default)
        }

        /**
         * Draws steps from just after the newest applied cached step up to curStepIndex - 1;
         * earlier steps are already part of the cached bitmap shown by showCurrentStep.
         */
        override fun onDraw(canvas: Canvas) {
            //跳过被缓存过的步骤
            var lastIndex = 0
            // lastIndex ends just after the newest applied step that has a cached bitmap, or 0 if
            // there is none. Drawing then runs from there up to curStepIndex - 1.
            steps.forEachIndexed { index, step ->
                if (step.result != null && curStepIndex >= (index + 1)) {
                    lastIndex = index + 1
                }
            }
            for (i in lastIndex until curStepIndex) {
                val step = steps[i]
                val line = step.line
                // The effect, color and cap are reset for each step because a previous circle step
                // may have set dashes or dash color.
                paint.setPathEffect(null)
                paint.color=   if(colorBeWhite) Color.WHITE else normalColor
                paint.strokeCap = Paint.Cap.BUTT
                if (line != null) {
                    path.reset()
                    paint.strokeCap = Paint.Cap.ROUND
                    canvas.drawPath(path, paint)
                    path.reset()
                    path.moveTo(line.startX, line.startY)
                    // Each stored point is previous point then midpoint, so quadTo uses the
                    // previous touch as the control point and ends at the midpoint, giving a
                    // smooth curve; the path ends at the last midpoint, not the last touch.
                    for (p in line.points) {
                        path.quadTo(p[0], p[1], p[2], p[3])
                    }
                    // Style is set again because a closed circle before it leaves FILL_AND_STROKE
                    // on the paint.
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = line.width
                    canvas.drawPath(path, paint)
                } else {
                    val circle = step.circle
                    if (circle != null) {
                        path.reset()
                        path.moveTo(circle.startX, circle.startY)
                        for (p in circle.points) {
                            path.quadTo(p[0], p[1], p[2], p[3])
                        }
                        // Circles use a fixed 4px outline, whatever the stroke width.
                        paint.strokeWidth = 4F
                        if (circle.closed) {
                            // A closed circle is joined from its last point back to its start and
                            // filled, so the whole enclosed area is covered.
                            path.quadTo(circle.endX, circle.endY, circle.startX, circle.startY)
                            paint.style = Paint.Style.FILL_AND_STROKE
                        } else {
                            // While the circle is still open its outline is dashed in dashColor,
                            // or white while the mask is captured.
                            paint.setPathEffect(dashEffect)
                            paint.style = Paint.Style.STROKE
                            paint.color = if (colorBeWhite) Color.WHITE else dashColor
                        }
                        canvas.drawPath(path, paint)
                    }
                }
            }
        }

        /**
         * Records strokes for the current mode, redraws, and consumes every event so the rest of
         * the gesture keeps coming here.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y
            when(eraseMode) {
                ERASE_MODE_LINE -> {
                    when(event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // The width is captured now, so setGestureWidth only affects later
                            // strokes.
                            val line = LineStroke(width = gestureWidth)
                            currentLine = line
                            // The new stroke is inserted at curStepIndex, so every step it can see
                            // is before it. Undone entries at or after that index are dropped
                            // first. min keeps the index within 0..steps.size.
                            while (steps.size > curStepIndex) steps.removeAt(steps.size - 1)
                            steps.add(min(curStepIndex, steps.size), EraseStep(line = line))
                            lastX = x
                            lastY = y
                            line.startX = x
                            line.startY = y
                            // Moving past the new step makes it applied, so onDraw includes it
                            // immediately.
                            curStepIndex++
                        }
                        MotionEvent.ACTION_MOVE -> {
                            currentLine.apply {
                                val dx = abs(x - lastX)
                                val dy = abs(y - lastY)
                                // Example: last point (100,100), touch (102,104): dy is 4 >= 3, so
                                // [100,100,101,102] is added and (102,104) becomes the last point.
                                if (dx >= TOUCH_THRESHOLD || dy >= TOUCH_THRESHOLD) {
                                    points.add(
                                        floatArrayOf(
                                            lastX,
                                            lastY,
                                            (lastX + x) / 2,
                                            (lastY + y) / 2
                                        )
                                    )
                                    lastX = x
                                    lastY = y
                                }
                            }
                        }
                        // On finish the listener gets the new index and history; the stroke is
                        // already in steps from ACTION_DOWN.
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {
                            // 线段绘制结束，通知监听器
                            listener?.apply {
                                (this as ImageEraseActivity).refreshStepButtons(curStepIndex, steps)
                            }
                        }
                    }
                }
                ERASE_MODE_CIRCLE -> {
                    when(event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            val circle = CircleStroke()
                            currentCircle = circle
                            // Same truncation and insertion as in line mode, so a new circle also
                            // discards undone steps.
                            while (steps.size > curStepIndex) steps.removeAt(steps.size - 1)
                            steps.add(min(curStepIndex, steps.size), EraseStep(circle = circle))
                            lastX = x
                            lastY = y
                            circle.startX = x
                            circle.startY = y
                            curStepIndex++
                        }
                        MotionEvent.ACTION_MOVE -> {
                            currentCircle.apply {
                                val dx = abs(x - lastX)
                                val dy = abs(y - lastY)
                                if (dx >= TOUCH_THRESHOLD || dy >= TOUCH_THRESHOLD) {
                                    points.add(
                                        floatArrayOf(
                                            lastX,
                                            lastY,
                                            (lastX + x) / 2,
                                            (lastY + y) / 2
                                        )
                                    )
                                    lastX = x
                                    lastY = y
                                }
                            }
                        }
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {
                            currentCircle.apply {
                                // The end is the last accepted point, not the UP coordinate, so a
                                // final move under the threshold is ignored.
                                endX = lastX
                                endY = lastY
                                closed = true
                            }
                            // 圆圈绘制结束，通知监听器
                            listener?.apply {
                                (this as ImageEraseActivity).refreshStepButtons(curStepIndex, steps)
                            }
                        }
                    }
                }
            }
            // Redraw on every event so the stroke in progress is visible as it grows.
            invalidate()
            return true
        }

        fun getMColorBeWhite():Boolean{
            return colorBeWhite
        }
        fun setGestureWidth(gw:Float){
            gestureWidth = gw
        }
        /**
         * Read in onDraw; the view must be redrawn or captured after changing it for it to take
         * effect.
         */
        fun setMColorBeWhite(k:Boolean){
            colorBeWhite = k
        }
    }
}
