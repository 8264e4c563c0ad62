/*
 * Image view that clips its drawing to a rounded rectangle, then strokes a white rounded border
 * and a centered circle of diameter paintSize over the image.
 */
package com.zenratix.dashen.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {
    /**
     * Static, so a change affects every instance on its next draw.
     */
    public static float radius = 18.0f;
    private int paintSize;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw cuts the image corners; the border stroke is centered on
        // the bounds, so its outer half falls outside the clip.
        canvas.clipPath(path);
        super.onDraw(canvas);

        // 创建描边画笔
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels, e.g. 6 px at density 3.
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);

        // 绘制圆角边框和中心圆
        RectF rectF = new RectF(0, 0, this.getWidth(), this.getHeight());
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // Integer division: a paintSize of 25 gives radius 12; the default 0 draws no circle.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, paintSize / 2, paint);
    }

    /**
     * Does not redraw; the new size appears on the next draw.
     */
    public void setPaintSize(int paintSize) {
        this.paintSize = paintSize;
    }
}
