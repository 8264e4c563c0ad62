package android.ui.bundle.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows an image, fitted and centred, with a crop window on it that the user moves (drag inside)
 * or resizes (drag an edge or a corner), free or held to an aspect ratio. The window is kept in the
 * image's own pixels: getCropRect gives it, getWholeImageRect the whole image.
 */
public class CropImageView extends AppCompatImageView {
    private final Paint shadowPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final float touchSlop;

    /** The crop window in image pixels. */
    private final RectF window = new RectF();
    private int aspectRatioX;
    private int aspectRatioY;
    private int minCropWidth = 40;
    private int minCropHeight = 40;
    private boolean overlayShadowReverse;

    /** What a drag holds: bit 1 left, 2 top, 4 right, 8 bottom; 15 the whole window; 0 nothing. */
    private int dragEdges;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        touchSlop = 24 * getResources().getDisplayMetrics().density;
        shadowPaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetWindow();
    }

    /** Nothing here zooms: the image always fits the view. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    /** False shades the image outside the window (the usual way); true shades inside it. */
    public void setOverlayShadowReverse(boolean reverse) {
        overlayShadowReverse = reverse;
        invalidate();
    }

    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        minCropWidth = minCropResultWidth;
        minCropHeight = minCropResultHeight;
    }

    /** Holds the window to aspectRatioX:aspectRatioY, as the largest such window centred on the image. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetWindow();
    }

    /** Frees the window's shape; it starts again as the whole image. */
    public void clearAspectRatio() {
        aspectRatioX = 0;
        aspectRatioY = 0;
        resetWindow();
    }

    public Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        return rect;
    }

    public Rect getWholeImageRect() {
        Drawable d = getDrawable();
        return d == null ? new Rect() : new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    private void resetWindow() {
        Rect whole = getWholeImageRect();
        float w = whole.width();
        float h = whole.height();
        if (aspectRatioX > 0 && aspectRatioY > 0 && w > 0 && h > 0) {
            if (w / h > aspectRatioX * 1f / aspectRatioY) {
                w = h * aspectRatioX / aspectRatioY;
            } else {
                h = w * aspectRatioY / aspectRatioX;
            }
        }
        window.set((whole.width() - w) / 2, (whole.height() - h) / 2, (whole.width() + w) / 2, (whole.height() + h) / 2);
        invalidate();
    }

    /** The window in view coordinates. */
    private RectF windowOnView() {
        RectF onView = new RectF(window);
        getImageMatrix().mapRect(onView);
        onView.offset(getPaddingLeft(), getPaddingTop());
        return onView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        RectF w = windowOnView();
        if (overlayShadowReverse) {
            canvas.drawRect(w, shadowPaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), w.top, shadowPaint);
            canvas.drawRect(0, w.bottom, getWidth(), getHeight(), shadowPaint);
            canvas.drawRect(0, w.top, w.left, w.bottom, shadowPaint);
            canvas.drawRect(w.right, w.top, getWidth(), w.bottom, shadowPaint);
        }
        canvas.drawRect(w, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF w = windowOnView();
                float x = event.getX(), y = event.getY();
                dragEdges = 0;
                if (Math.abs(x - w.left) < touchSlop) dragEdges |= 1;
                if (Math.abs(y - w.top) < touchSlop) dragEdges |= 2;
                if (Math.abs(x - w.right) < touchSlop) dragEdges |= 4;
                if (Math.abs(y - w.bottom) < touchSlop) dragEdges |= 8;
                if (dragEdges == 0 && w.contains(x, y)) dragEdges = 15;
                lastX = x;
                lastY = y;
                return dragEdges != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges == 0) {
                    return false;
                }
                // The move is turned from view pixels into image pixels.
                Matrix inverse = new Matrix();
                getImageMatrix().invert(inverse);
                float[] d = {event.getX() - lastX, event.getY() - lastY};
                inverse.mapVectors(d);
                lastX = event.getX();
                lastY = event.getY();
                moveWindow(d[0], d[1]);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                return true;
        }
        return false;
    }

    private void moveWindow(float dx, float dy) {
        Rect whole = getWholeImageRect();
        if (dragEdges == 15) {
            dx = Math.max(-window.left, Math.min(dx, whole.width() - window.right));
            dy = Math.max(-window.top, Math.min(dy, whole.height() - window.bottom));
            window.offset(dx, dy);
            return;
        }
        RectF next = new RectF(window);
        if ((dragEdges & 1) != 0) next.left = Math.max(0, Math.min(next.left + dx, next.right - minCropWidth));
        if ((dragEdges & 4) != 0) next.right = Math.min(whole.width(), Math.max(next.right + dx, next.left + minCropWidth));
        if ((dragEdges & 2) != 0) next.top = Math.max(0, Math.min(next.top + dy, next.bottom - minCropHeight));
        if ((dragEdges & 8) != 0) next.bottom = Math.min(whole.height(), Math.max(next.bottom + dy, next.top + minCropHeight));
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            // A held ratio follows the dragged width; the height gives way, within the image.
            float height = next.width() * aspectRatioY / aspectRatioX;
            if ((dragEdges & 2) != 0 && (dragEdges & 8) == 0) {
                next.top = next.bottom - height;
            } else {
                next.bottom = next.top + height;
            }
            if (next.top < 0 || next.bottom > whole.height()) {
                return;
            }
        }
        window.set(next);
    }
}
