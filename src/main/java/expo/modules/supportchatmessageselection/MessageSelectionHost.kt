/*
 * Hosts a selectable message TextView as its first child and turns a native long press into a
 * finished gesture. On a touchscreen press that the children accept, it keeps a copy of the down
 * event and schedules finishNativeLongPress a little after the long-press timeout. Movement past
 * the touch slop, a release, a cancel or a second pointer drops that copy and the scheduled call.
 * If the TextView has gained a selection by then, a synthetic release goes to the children and the
 * rest of the real gesture is swallowed. Adding a TextView child installs SelectEntireMessage,
 * which reports reply and copy-link choices through the two dispatchers.
 */
package expo.modules.supportchatmessageselection

import android.content.Context
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class MessageSelectionHost(
    context: Context,
    appContext: AppContext,
) : ExpoView(context, appContext) {
    private val onReply by EventDispatcher()
    private val onCopyLink by EventDispatcher()

    /**
     * Read each time the selection menu opens; a null title leaves the matching item out.
     */
    var replyTitle: String? = null
    var copyLinkTitle: String? = null
    /**
     * Owned copy of the down event that may start a long press; it must be recycled when dropped,
     * as clearPendingPress and finishNativeLongPress do.
     */
    private var pendingPress: MotionEvent? = null
    /**
     * True from the synthetic release until the real gesture ends, while this view consumes the
     * remaining events.
     */
    private var finishedPress = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val finishLongPress = Runnable { finishNativeLongPress() }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked

        if (finishedPress && action != MotionEvent.ACTION_DOWN) {
            // Only UP or CANCEL closes the swallowed gesture; a fresh DOWN skips this block and
            // resets the state below.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                finishedPress = false
            }

            // Consume the rest of the gesture so the child does not see it.
            return true
        }

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                finishedPress = false
                clearPendingPress()
            }

            MotionEvent.ACTION_MOVE -> {
                pendingPress?.let { startPoint ->
                    val dx = event.x - startPoint.x
                    val dy = event.y - startPoint.y

                    // Squared distances avoid a square root: with a slop of 8 px, a move of 6 by 6
                    // gives 72 > 64 and cancels the pending press.
                    if (dx * dx + dy * dy > touchSlop * touchSlop) {
                        clearPendingPress()
                    }
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> clearPendingPress()

            MotionEvent.ACTION_POINTER_DOWN -> clearPendingPress()
        }

        val handled = super.dispatchTouchEvent(event)

        // Only a down event the children accepted can become a long press worth finishing.
        if (action == MotionEvent.ACTION_DOWN && handled && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            val textView = getChildAt(0) as? TextView

            if (textView != null && textView.isTextSelectable && !textView.hasSelection()) {
                pendingPress = MotionEvent.obtain(event)
                postDelayed(finishLongPress, ViewConfiguration.getLongPressTimeout() + 16L)
            }
        }

        return handled
    }

    override fun onDetachedFromWindow() {
        clearPendingPress()
        finishedPress = false
        super.onDetachedFromWindow()
    }

    private fun finishNativeLongPress() {
        val startPoint = pendingPress ?: return
        pendingPress = null

        val textView = getChildAt(0) as? TextView

        if (textView != null && textView.hasSelection()) {
            val release =
                MotionEvent.obtain(
                    startPoint.downTime,
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    startPoint.x,
                    startPoint.y,
                    startPoint.metaState,
                )
            release.source = startPoint.source
            finishedPress = true
            // Calls the superclass dispatch directly, so the release reaches the children without
            // passing through the finishedPress check above.
            super.dispatchTouchEvent(release)
            release.recycle()
        }

        startPoint.recycle()
    }

    private fun clearPendingPress() {
        removeCallbacks(finishLongPress)

        pendingPress?.recycle()
        pendingPress = null
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        if (child is TextView) {
            child.customSelectionActionModeCallback =
                SelectEntireMessage(
                    textView = child,
                    replyTitle = { replyTitle },
                    copyLinkTitle = { copyLinkTitle },
                    onReply = { onReply(emptyMap()) },
                    onCopyLink = { pressedOffset ->
                        val event =
                            if (pressedOffset == null) {
                                emptyMap<String, Any>()
                            } else {
                                mapOf("pressedOffset" to pressedOffset)
                            }

                        onCopyLink(event)
                    },
                )
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)

        if (child is TextView) {
            val callback = child.customSelectionActionModeCallback as? SelectEntireMessage

            if (callback != null) {
                // Drops any pending press and undoes the classifier swap that the callback made
                // when it was built.
                clearPendingPress()
                child.customSelectionActionModeCallback = null
                callback.restoreTextClassifier()
            }
        }
    }
}
