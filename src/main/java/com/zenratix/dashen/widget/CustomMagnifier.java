/*
 * Shows an image as a round magnifier: the image is clipped to a circle that spans the view width,
 * then an outer ring and a brush-size circle are drawn over it. onLayout builds the circular clip
 * path from the laid-out size, and onDraw uses it. setPaintSize sets the brush circle's diameter
 * for the next draw.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import dssy.DensityUtil;

public final class CustomMagnifier extends AppCompatImageView {
    public static final float ROUND_RADIUS;
    public final RectF bounds;
    public final Path clipPath;
    public final int innerColor;
    public final float innerStrokeWidth;
    public final int outerColor;
    public final float outerStrokeWidth;
    public final Paint paint;
    public float paintSize;
    public final int ringColor;

    static {
        ROUND_RADIUS = 18.0f;
    }

    public CustomMagnifier(Context context) {
        super(context);
        this.clipPath = new Path();
        this.paint = new Paint();
        this.bounds = new RectF();
        // With MATRIX scaling, the drawable is placed by the image matrix instead of being fitted
        // to the view.
        setScaleType(ImageView.ScaleType.MATRIX);
        // Before layout, getWidth and getHeight return 0, so this rounded path is empty until
        // onLayout replaces it with the circle.
        this.bounds.set(0.0f, 0.0f, getWidth(), getHeight());
        this.clipPath.addRoundRect(this.bounds, ROUND_RADIUS, ROUND_RADIUS, Path.Direction.CW);
        this.paint.setAntiAlias(true);
        this.outerColor = context.getColor(2131034182);
        this.innerColor = context.getColor(2131034948);
        this.ringColor = context.getColor(2131034181);
        this.outerStrokeWidth = DensityUtil.dpToPx(6.0f);
        this.innerStrokeWidth = DensityUtil.dpToPx(1.5f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Clipping before super.onDraw keeps the image inside the circle. The rings drawn
        // afterwards are clipped too, so the outer half of the 6 dp outer stroke, which straddles
        // the edge, is cut off.
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        this.paint.setColor(this.outerColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.outerStrokeWidth);
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, getWidth() / 2.0f, this.paint);
        this.paint.setColor(this.ringColor);
        this.paint.setStyle(Paint.Style.FILL);
        // paintSize is a diameter: a value of 40 gives a filled circle of radius 20 at the centre,
        // which the thin inner stroke then outlines.
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, this.paintSize / 2, this.paint);
        this.paint.setColor(this.innerColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.innerStrokeWidth);
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, this.paintSize / 2, this.paint);
    }

    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        this.bounds.set(0.0f, 0.0f, getWidth(), getHeight());
        this.clipPath.reset();
        this.clipPath.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, getWidth() / 2.0f, Path.Direction.CW);
    }

    public final void setPaintSize(float paintSize) {
        // Nothing is invalidated here, so the new size appears the next time the view is drawn.
        this.paintSize = paintSize;
    }
}
