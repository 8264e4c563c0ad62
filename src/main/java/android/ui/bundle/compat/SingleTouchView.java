/*
 * Custom view for single-pointer touch that sets up a hollow black anti-aliased stroke paint for
 * drawing. It draws nothing yet, and its touch handler claims every gesture without acting on any
 * action.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义单点触控View
 */
public class SingleTouchView extends View {

    public Paint paint;

    /**
     * Only the three-argument constructor calls initPaint, so with this one or the next one paint
     * stays null until initPaint is called directly.
     */
    public SingleTouchView(Context context) {
        super(context);
    }

    public SingleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 初始化
        initPaint();
    }

    /**
     * 初始化画笔
     */
    public final void initPaint() {
        // 重写View内容不是必定触发onDraw()
        setWillNotDraw(false);

        // Stroke style with an 8-pixel width means shapes drawn with this paint are outlines only.
        paint = new Paint();

        // 画圆笔设置：空心、画笔颜色、抗锯齿、线的宽度
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(8f);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            // 点击
            case MotionEvent.ACTION_DOWN:

                break;

            // 移动
            case MotionEvent.ACTION_MOVE:

                break;

            // 点击(放开)
            case MotionEvent.ACTION_UP:

                break;
        }

        // Returning true for every action claims the gesture, so the view keeps receiving the MOVE
        // and UP events that follow a DOWN.
        return true;

    }

}
