/*
 * Freehand drawing surface: each finger stroke becomes a GraffitiStroke that holds the current
 * size, alpha and color, a start point and a list of quadratic segments, all stored as fractions
 * of the view size. onTouchEvent builds the strokes, and onDraw scales every stored stroke to the
 * canvas it is given. This lets clearGraffiti render the same strokes onto a bitmap of another
 * size. Paint settings apply only to strokes begun after they are set.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dssy.GraffitiStroke;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Pair;

public final class GraffitiView extends View {
    public final Path path = new Path();
    public final Paint paint = new Paint();
    public int paintColor;
    public float paintSize;
    public int paintAlpha = 255;
    /**
     * Every stroke drawn so far, in drawing order; nothing in this class removes entries.
     */
    public final ArrayList<GraffitiStroke> graffitis = new ArrayList();
    public GraffitiStroke currentGraffiti;
    public float lastX;
    public float lastY;
    
    public GraffitiView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    public final void onDraw(Canvas canvas) {

        // One shared Path and Paint are reset and set up again for each stroke, and later strokes
        // paint over earlier ones.
        Iterator iterator = this.graffitis.iterator();
        while (iterator.hasNext()) {
            GraffitiStroke info = (GraffitiStroke)iterator.next();
            Paint paint = this.paint;
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(info.size);
            paint.setColor(info.color);
            paint.setAlpha(info.alpha);
            Path path = this.path;
            path.reset();
            // Stored fractions are multiplied by the canvas size, so a point at (0.5, 0.5) lands
            // mid-canvas at any size.
            path.moveTo(info.x * canvas.getWidth(), info.y * canvas.getHeight());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(info.size);
            Iterator<float[]> iterator2 = info.points.iterator();
            float[] array;
            while (true) {
                if (!iterator2.hasNext()) {
                    break;
                }
                array = iterator2.next();
                // Each array holds control x, control y, end x and end y; the curve from the
                // previous end bends toward the earlier touch point.
                path.quadTo(array[0] * canvas.getWidth(), array[1] * canvas.getHeight(), array[2] * canvas.getWidth(), array[3] * canvas.getHeight());
            }
            canvas.drawPath(path, paint);
        }
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            case 0:
                // A new stroke takes a copy of the current paint size, alpha and color, and its
                // start point is stored as a fraction of the view size.
                GraffitiStroke info = new GraffitiStroke(this.paintSize, this.paintAlpha, this.paintColor);
                this.currentGraffiti = info;
                this.graffitis.add(info);
                this.lastX = x;
                this.lastY = y;
                info.x = x / (float)this.getWidth();
                info.y = y / (float)this.getHeight();
                break;
            case 2:
                GraffitiStroke cur = this.currentGraffiti;
                
                float x2 = this.lastX;
                float y2 = this.lastY;
                boolean b;
                // Moves under 3 px on both axes are skipped without updating lastX and lastY, so
                // small steps add up until one crosses the threshold.
                if (Math.abs(x - x2) < 3.0F) {
                    b = (Math.abs(y - y2) < 3.0F);
                } else {
                    b = false;
                }
                // Points are stored relative to the view size; the midpoint is the curve end
                if (!b) {
                    // Example: last point (100, 200), new point (110, 204) and a 1000 x 800 view
                    // give {0.1, 0.25, 0.105, 0.2525}.
                    float[] array = new float[]{x2 / (float)this.getWidth(), y2 / (float)this.getHeight(),
                            (x2 + x) / 2.0F / (float)this.getWidth(), (y2 + y) / 2.0F / (float)this.getHeight()};
                    cur.points.add(array);
                    this.lastX = x;
                    this.lastY = y;
                    break;
                }
        }
        
        // Every event is consumed, and the view redraws after each one, including up events that
        // add nothing.
        this.invalidate();
        return true;
    }
    
    /**
     * The view's strokes drawn on a bitmap of canvasSize (width, height), to be kept as a layer when
     * croppedRect; null when nothing is kept.
     */
    public static Bitmap clearGraffiti(boolean croppedRect, GraffitiView view, Pair<Integer, Integer> canvasSize) {
        // Drawing goes through onDraw, which scales the stored fractions to the bitmap size; a
        // canvasSize of 2000 x 1600 puts a stored x of 0.1 at 200 px.
        if (!croppedRect || view.graffitis.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(canvasSize.getFirst(), canvasSize.getSecond(), Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Size, alpha and color apply to the next stroke started, not to strokes already stored; alpha
     * starts at 255, fully opaque.
     */
    public final void setPaintSize(float paintSize) {
        this.paintSize = paintSize;
    }
    
    public final void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }
    
    public final void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }
}
