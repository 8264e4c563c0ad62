package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selection frame laid over a thumbnail strip: a left and a right border that the user drags
 * to choose a time range. The range is read as pixel intervals (getLeftInterval,
 * getRightInterval) or as fractions of the view's width (getStartPercent, getEndPercent).
 * <p>
 * While a border is dragged the listener's OnScrollBorder gets that border's handle centre, as a
 * positive x for the left border and a negative one for the right, with the move's absolute
 * speed; on release onScrollStateChange gets the same x.
 */
public class ThumbnailView extends View {
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final float handleWidth;

    private float leftInterval;
    private float rightInterval = -1;
    /** -1: no border held, 0: the left one, 1: the right one. */
    private int dragging = -1;
    private float lastX;
    private OnScrollBorderListener onScrollBorderListener;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handleWidth = 12 * getResources().getDisplayMetrics().density;
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.YELLOW);
    }

    public void setOnScrollBorderListener(OnScrollBorderListener listener) {
        this.onScrollBorderListener = listener;
    }

    public float getLeftInterval() {
        return leftInterval;
    }

    public float getRightInterval() {
        return rightInterval < 0 ? getWidth() : rightInterval;
    }

    public float getStartPercent() {
        return getWidth() == 0 ? 0 : getLeftInterval() / getWidth();
    }

    public float getEndPercent() {
        return getWidth() == 0 ? 1 : getRightInterval() / getWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width keeps the selection's fractions.
        if (oldw > 0) {
            leftInterval = leftInterval * w / oldw;
        }
        if (rightInterval >= 0 && oldw > 0) {
            rightInterval = rightInterval * w / oldw;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getLeftInterval();
        float right = getRightInterval();
        int h = getHeight();
        canvas.drawRect(0, 0, left, h, shadePaint);
        canvas.drawRect(right, 0, getWidth(), h, shadePaint);
        float line = handleWidth / 4;
        canvas.drawRect(left, 0, left + handleWidth, h, borderPaint);
        canvas.drawRect(right - handleWidth, 0, right, h, borderPaint);
        canvas.drawRect(left, 0, right, line, borderPaint);
        canvas.drawRect(left, h - line, right, h, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float left = getLeftInterval();
                float right = getRightInterval();
                // The nearer border within two handle widths is taken.
                float toLeft = Math.abs(x - left - handleWidth / 2);
                float toRight = Math.abs(x - right + handleWidth / 2);
                if (Math.min(toLeft, toRight) > handleWidth * 2) {
                    return false;
                }
                dragging = toLeft <= toRight ? 0 : 1;
                lastX = x;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) {
                    return false;
                }
                // The borders keep two handle widths between them and stay inside the view.
                if (dragging == 0) {
                    leftInterval = Math.max(0, Math.min(x, getRightInterval() - 2 * handleWidth));
                } else {
                    rightInterval = Math.min(getWidth(), Math.max(x, leftInterval + 2 * handleWidth));
                }
                invalidate();
                if (onScrollBorderListener != null) {
                    onScrollBorderListener.OnScrollBorder(handleX(), Math.abs(x - lastX));
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging < 0) {
                    return false;
                }
                if (onScrollBorderListener != null) {
                    onScrollBorderListener.onScrollStateChange(handleX(), 1);
                }
                dragging = -1;
                return true;
        }
        return false;
    }

    private float handleX() {
        return dragging == 0 ? getLeftInterval() + handleWidth / 2 : -(getRightInterval() - handleWidth / 2);
    }
}
