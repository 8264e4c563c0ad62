/*
 * Each sticker is a child view covering the whole layer and draws its bitmap through its own
 * matrix, so moving, scaling and turning change only that matrix. Touches reach the front child
 * first, and a sticker that the touch misses returns false so the next one can try. Adding or
 * touching a sticker turns editing off on all the others, so at most one shows handles.
 */
package android.ui.bundle.stikerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.ui.bundle.compat.SingleTouchView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layer of stickers (images or text snapshots) over a picture or video. The sticker being edited
 * shows a border, a remove icon at its top-right corner and a zoom/rotate icon at its
 * bottom-right; dragging its body moves it. EditCancel() hides those handles on every sticker.
 */
public class StickerLayout extends FrameLayout {
    /**
     * Read by each Sticker's constructor, so set both ids before calling addSticker.
     */
    private int removeRes;
    private int zoomRotateRes;

    public StickerLayout(Context context) {
        super(context);
    }

    public StickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoveRes(int res) {
        removeRes = res;
    }

    public void setZoomRoateRes(int res) {
        zoomRotateRes = res;
    }

    /** Adds a sticker in the middle of the layer, in edit mode. */
    public void addSticker(Bitmap bitmap) {
        // The new sticker starts with editing on, so it ends up the only one showing handles.
        EditCancel();
        Sticker sticker = new Sticker(getContext(), bitmap);
        // Full-size params let the matrix, not the view's bounds, place the image, and let any
        // touch on the layer be offered to it.
        addView(sticker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void EditCancel() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Sticker) {
                ((Sticker) getChildAt(i)).setEditing(false);
            }
        }
    }

    private final class Sticker extends SingleTouchView {
        private final Bitmap bitmap;
        private final Bitmap removeIcon;
        private final Bitmap zoomIcon;
        private final Matrix matrix = new Matrix();
        private boolean editing = true;
        /**
         * 0 no gesture, 1 moving the body, 2 scaling and turning from the bottom-right corner.
         */
        private int mode;
        private float lastX;
        private float lastY;

        Sticker(Context context, Bitmap bitmap) {
            super(context, null, 0);
            this.bitmap = bitmap;
            removeIcon = BitmapFactory.decodeResource(getResources(), removeRes);
            zoomIcon = BitmapFactory.decodeResource(getResources(), zoomRotateRes);
            // Centres on the layer's current size: a 200x100 bitmap on a 1080x720 layer starts at
            // (440, 310).
            matrix.setTranslate((StickerLayout.this.getWidth() - bitmap.getWidth()) / 2f,
                    (StickerLayout.this.getHeight() - bitmap.getHeight()) / 2f);
        }

        void setEditing(boolean editing) {
            this.editing = editing;
            invalidate();
        }

        /**
         * Corners in view pixels as x,y pairs: top-left, top-right, bottom-right, bottom-left, so
         * indices 2-3 are the remove corner and 4-5 the zoom corner.
         */
        private float[] corners() {
            float[] pts = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
            matrix.mapPoints(pts);
            return pts;
        }

        private boolean near(float x, float y, float px, float py) {
            float r = 24 * getResources().getDisplayMetrics().density;
            return Math.abs(x - px) < r && Math.abs(y - py) < r;
        }

        /**
         * Maps the touch back into bitmap pixels, so the test follows a turned or scaled sticker.
         */
        private boolean inside(float x, float y) {
            Matrix inverse = new Matrix();
            matrix.invert(inverse);
            float[] p = {x, y};
            inverse.mapPoints(p);
            return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(p[0], p[1]);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, matrix, null);
            if (!editing) {
                return;
            }
            float[] c = corners();
            // (i + 2) % 8 wraps the last corner back to the first, closing the border.
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], paint);
            }
            if (removeIcon != null) {
                canvas.drawBitmap(removeIcon, c[2] - removeIcon.getWidth() / 2f, c[3] - removeIcon.getHeight() / 2f, null);
            }
            if (zoomIcon != null) {
                canvas.drawBitmap(zoomIcon, c[4] - zoomIcon.getWidth() / 2f, c[5] - zoomIcon.getHeight() / 2f, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            float[] c = corners();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Checked first and only while editing, so a sticker without handles can't be
                    // removed by a corner tap.
                    if (editing && near(x, y, c[2], c[3])) {
                        StickerLayout.this.removeView(this);
                        return true;
                    }
                    // Tested before inside, so the half of the icon lying outside the bitmap still
                    // starts a zoom.
                    if (editing && near(x, y, c[4], c[5])) {
                        mode = 2;
                    } else if (inside(x, y)) {
                        mode = 1;
                        EditCancel();
                        setEditing(true);
                        // the sticker touched goes on top
                        bringToFront();
                    } else {
                        // a touch beside this sticker belongs to the views under it
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1) {
                        matrix.postTranslate(x - lastX, y - lastY);
                    } else if (mode == 2) {
                        // scale and turn about the sticker's centre as the corner follows the finger
                        float cx = (c[0] + c[4]) / 2f;
                        float cy = (c[1] + c[5]) / 2f;
                        // Going from 100 px to 150 px away from the centre gives scale 1.5; going
                        // from straight right of it to straight below adds 90 degrees.
                        float scale = (float) (Math.hypot(x - cx, y - cy) / Math.hypot(lastX - cx, lastY - cy));
                        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
                        matrix.postScale(scale, scale, cx, cy);
                        matrix.postRotate(angle, cx, cy);
                    }
                    invalidate();
                    break;
                // Up, cancel and any other action value end the gesture.
                default:
                    mode = 0;
                    break;
            }
            // Kept after every event, the down included, so each move measures from the previous
            // point.
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
