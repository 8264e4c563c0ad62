package dssy

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.view.View
import com.zenratix.dashen.widget.ImageEraseEditor

/** The host of an ImageEraseEditor; the editor hands its step changes to ImageEraseActivity. */
interface EraseListener

/** A brush stroke: start point, then [controlX, controlY, endX, endY] per accepted move. */
class LineStroke(@JvmField val width: Float) {
    @JvmField var startX = 0f
    @JvmField var startY = 0f
    @JvmField val points = ArrayList<FloatArray>()
}

/** A circled area, drawn dashed until it is closed. */
class CircleStroke {
    @JvmField var startX = 0f
    @JvmField var startY = 0f
    @JvmField var endX = 0f
    @JvmField var endY = 0f
    @JvmField var closed = false
    @JvmField val points = ArrayList<FloatArray>()
}

class FloatPoint(@JvmField val x: Float, @JvmField val y: Float)

/** One edit: a stroke or a circle, and the server's result once the edits up to it are erased. */
class EraseStep(@JvmField val line: LineStroke? = null, @JvmField val circle: CircleStroke? = null) {
    @JvmField var result: EraseResult? = null
}

/** The editor's steps; clearing them takes the editor back to the original image. */
class StepHistory(private val editor: ImageEraseEditor) : ArrayList<EraseStep>() {
    override fun clear() {
        super.clear()
        editor.curStepIndex = 0
        editor.gestureView.invalidate()
        editor.showCurrentStep()
    }
}

/** Erased images already loaded, by result. */
class BitmapCache : HashMap<EraseResult, Bitmap>()

class ShowMagnifierListener(private val editor: ImageEraseEditor) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        editor.magnifier.visibility = View.VISIBLE
    }
}

class HideMagnifierListener(private val editor: ImageEraseEditor) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        editor.magnifier.visibility = View.INVISIBLE
    }
}

object BitmapUtil {
    /** Whether [point] falls on [view] when the view's top left corner stands at [origin]. */
    @JvmStatic
    fun isOverlapping(view: View, point: FloatPoint, origin: FloatPoint): Boolean =
        point.x >= origin.x && point.x < origin.x + view.width && point.y >= origin.y && point.y < origin.y + view.height
}
