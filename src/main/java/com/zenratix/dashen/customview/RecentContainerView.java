/*
 * Lets the user draw, select, move, resize and delete semi-transparent rectangles by touch, all
 * kept in one list in drawing order. onTouchEvent moves a single selected rectangle, `current`,
 * through down, move and up events. onDraw fills every rectangle and adds a border, corner dots
 * and a delete cross to the selected one. downX and downY keep the previous touch point, so each
 * move applies only the distance since the last event. getRecents exposes the live list, and
 * cancel clears the selection.
 */
package com.zenratix.dashen.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecentContainerView extends View {
    /**
     * Used only by the logging in isFocused.
     */
    private static final String TAG = "Desenho";

    private Paint paint;
    private Paint borderPaint;
    private Paint dotPaint;
    private Paint deleteDotPaint;
    private Paint deleteLinePaint;
    /**
     * List order is drawing order: later rectangles are painted over earlier ones, and hit tests
     * scan from the end.
     */
    private List<RectF> recents;
    private float downX;
    private float downY;
    /**
     * Either null or one of the objects held in recents; onDraw finds it by identity, not by equal
     * coordinates.
     */
    private RectF current;

    public RecentContainerView(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors; sizes that must look the same on every screen are
     * multiplied by the display density.
     */
    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#80DD5757"));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(4);

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);

        deleteDotPaint = new Paint();
        deleteDotPaint.setStyle(Paint.Style.FILL);
        deleteDotPaint.setColor(Color.parseColor("#DD5757"));

        deleteLinePaint = new Paint();
        deleteLinePaint.setStyle(Paint.Style.STROKE);
        deleteLinePaint.setColor(Color.WHITE);
        // 3dp stroke, e.g. 6 px at density 2.
        deleteLinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        deleteLinePaint.setStrokeCap(Paint.Cap.ROUND);

        recents = new ArrayList<>();
    }

    public RecentContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecentContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean isFocused() {

        Log.d(TAG, "View's On focused is called !");
        return super.isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Uses getAction rather than getActionMasked, so secondary-pointer events match no case
        // and only reach the invalidate and return true below.
        switch (event.getAction()) {

            //Start touch
            case MotionEvent.ACTION_DOWN:

                //Save the down event
                downX = event.getX();
                downY = event.getY();

                //Check if start delete
                float deltaRange = 8 * getResources().getDisplayMetrics().density;
                // couldReopen means the touch is within the tolerance of the bottom-right corner,
                // the resize handle; isStartDeleteCurrent means the top-right corner, where onDraw
                // puts the delete cross.
                boolean couldReopen = current != null
                        && Math.abs(current.right - downX) < deltaRange
                        && Math.abs(current.bottom - downY) < deltaRange;
                boolean isStartDeleteCurrent = current != null
                        && Math.abs(current.right - downX) < deltaRange
                        && Math.abs(current.top - downY) < deltaRange;

                //Finish touch, update
                if (couldReopen) {

                    invalidate();

                    return true;

                }

                //Check if delete current
                if (isStartDeleteCurrent) {

                    //Remove from Recent
                    recents.remove(current);

                    //Release current
                    current = null;

                    //Update
                    invalidate();

                    // Returning false from a down event means the view gets no more events of this
                    // gesture, so a delete is a single tap.
                    return false;
                }

                //Check if touch outside
                if (current != null && !current.contains(event.getX(), event.getY())) {

                    //Release current
                    current = null;

                    //Update
                    invalidate();

                    return false;
                }

                //List Loop to judge if we have entered a recent
                for (int i = recents.size(); i > 0; i--) {

                    RectF rectF = recents.get(i - 1);

                    //Check if in contain a REct
                    if (rectF.contains(event.getX(), event.getY())) {

                        //Pick up now
                        current = rectF;

                        // The new selection is drawn at the invalidate that follows the next move
                        // or up event.
                        return true;
                    }
                }

                //Create a new
                current = new RectF(event.getX(), event.getY(), event.getX(), event.getY());

                //Add to Recent
                recents.add(current);

                break;

            //Finish touch
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Reset so a stale point is not used as the base of the next gesture's deltas.
                downX = 0;
                downY = 0;

                //Check if cancel current
                float miniDelta = 12 * getResources().getDisplayMetrics().density;
                boolean isDeleteCurrent = current != null
                        && (Math.abs(current.width()) < miniDelta
                        || Math.abs(current.height()) < miniDelta);

                //Check if remove current
                if (current != null && isDeleteCurrent) {

                    //Remove from Recent
                    recents.remove(current);

                    //Release current
                    current = null;
                }

                //Format current again
                if (current != null && current.width() < 0) {

                    //Change
                    float newRight = current.right;

                    //Assign
                    current.right = current.left;

                    //Assign
                    current.left = newRight;
                }

                //Format current again
                if (current != null && current.height() < 0) {

                    //Change
                    float newBottom = current.bottom;

                    //Assign
                    current.bottom = current.top;

                    //Assign
                    current.top = newBottom;
                }

                break;

            case MotionEvent.ACTION_MOVE:

                //Make delta
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;

                //Check if scale
                float delta = 8 * getResources().getDisplayMetrics().density;
                // Resize is chosen when the finger is inside the selection and the previous point
                // was near its bottom-right corner. Because the corner moves by the same delta as
                // the finger, it keeps up with it for the rest of the drag.
                boolean isTouchDelete = current != null
                        && current.contains(event.getX(), event.getY());
                boolean isAdjustCurrent = isTouchDelete && Math.abs(current.right - downX) < delta
                        && Math.abs(current.bottom - downY) < delta;

                //Judge
                if (current != null && current.contains(event.getX(), event.getY())) {

                    //Check if scale now
                    if (isAdjustCurrent) {

                        //Scale
                        current.right += deltaX;
                        current.bottom += deltaY;
                    } else {

                        //Move
                        current.offset(deltaX, deltaY);
                    }
                } else {

                    current.right = event.getX();
                    current.bottom = event.getY();
                }

                //Save
                downX = event.getX();
                downY = event.getY();

                break;
        }

        //Update
        invalidate();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw recents
        for (RectF rectF : recents) {

            //Draw
            canvas.drawRect(rectF, paint);

            //Check if current
            if (current != null && rectF == current) {

                //Draw now
                canvas.drawRect(rectF, borderPaint);

                //Draw dots
                float radius = 4 * getResources().getDisplayMetrics().density;
                canvas.drawCircle(rectF.left, rectF.top, radius, dotPaint);
                canvas.drawCircle(rectF.left, rectF.bottom, radius, dotPaint);
                canvas.drawCircle(rectF.right, rectF.bottom, radius, dotPaint);
                canvas.drawCircle(rectF.right, rectF.top, radius * 2, deleteDotPaint);

                //Draw delete
                float delta = radius / 1.5f;
                canvas.drawLine(rectF.right - delta, rectF.top + delta, rectF.right + delta, rectF.top - delta, deleteLinePaint);
                canvas.drawLine(rectF.right - delta, rectF.top - delta, rectF.right + delta, rectF.top + delta, deleteLinePaint);

            }
        }
    }

    /**
     * Deselects without removing; the rectangle stays in the list and is redrawn without
     * decorations.
     */
    public void cancel() {

        //Set to Null
        current = null;

        //Update
        invalidate();
    }

    /**
     * Returns the same list instance the view changes and draws from, not a copy.
     */
    public List<RectF> getRecents() {

        return recents;
    }
}
