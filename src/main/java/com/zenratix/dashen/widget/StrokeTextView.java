/*
 * A text view that draws an outline behind its text by keeping a second TextView whose paint uses
 * stroke style. Setters that change layout, along with measure and layout, are passed on to that
 * stroke view so both lay the text out alike. onDraw paints the stroke view first and the normal
 * text over it. The outline stays off until setStrokeWidth gets a non-zero width, and its color
 * defaults to white. The class also records the last background color and text size set, and can
 * render itself to a bitmap.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import dssy.OnLayoutListener;

public final class StrokeTextView extends AppCompatTextView {

    /**
     * Built from the same attributes as this view, so its text starts with the same styling; it is
     * not added to any parent here and is only measured, laid out and drawn through this view.
     */
    public final TextView strokeView;
    /**
     * True while the stroke width is 0, and onDraw then skips the stroke view.
     */
    public boolean strokeDisabled;
    public int backgroundColor;
    /**
     * Last value passed to setTextSize, in the units that call uses, and returned by
     * getScaledTextSize.
     */
    public float textSize;
    public OnLayoutListener onLayoutListener;
    
    public StrokeTextView( Context context,  AttributeSet attributeSet) {
        super(context, attributeSet);
        this.strokeDisabled = true;
        // The overridden setters below check strokeView for null because the superclass
        // constructor can call them before this line assigns it.
        this.strokeView = new TextView(context, attributeSet);
        Paint paint = this.strokeView.getPaint();
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.STROKE);
        this.strokeView.setTextColor(-1);
    }
    
    public final Bitmap toBitmap() {

        // Needs a laid-out view, since Bitmap.createBitmap throws for a width or height of 0. The
        // canvas is shifted by the scroll offset so the visible content lands at the bitmap's
        // origin.
        Bitmap createBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.translate(-(float)this.getScrollX(), -(float)this.getScrollY());
        this.draw(canvas);
        return createBitmap;
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
        // Outline first, then the normal text on top, so the fill covers the stroke's inner half
        // and only its outer edge shows.
        if (!this.strokeDisabled) {
            final TextView strokeView = this.strokeView;
            if (strokeView != null) {
                strokeView.draw(canvas);
            }
        }
        super.onDraw(canvas);
    }
    
    @Override
    public final void onLayout(boolean b, int n, int n2, int n3, int n4) {
        super.onLayout(b, n, n2, n3, n4);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            // The stroke view gets the same bounds so its text lines up with this view's.
            strokeView.layout(n, n2, n3, n4);
        }
        final OnLayoutListener listener = this.onLayoutListener;
        if (listener != null) {
            // The listener runs after every layout, once both views are positioned.
            listener.invoke();
        }
    }
    
    @Override
    public final void onMeasure(int n, int n2) {
        super.onMeasure(n, n2);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            // Measured with the same specs so the stroke view wraps the text the same way.
            strokeView.measure(n, n2);
        }
    }
    
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Kept so getBackgroundColor can return the plain color, since the view itself stores the
        // background as a drawable.
        this.backgroundColor = color;
    }
    
    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setGravity(gravity);
        }
    }
    
    @Override
    public void setLayoutParams( ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setLayoutParams(layoutParams);
        }
    }
    
    @Override
    public void setLetterSpacing(float letterSpacing) {
        super.setLetterSpacing(letterSpacing);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setLetterSpacing(letterSpacing);
        }
    }
    
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setLineSpacing(add, mult);
        }
    }
    
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setPadding(left, top, right, bottom);
        }
    }
    
    @Override
    public void setText( CharSequence charSequence, BufferType textType) {
        super.setText(charSequence, textType);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setText(charSequence, textType);
        }
    }
    
    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setTextSize(textSize);
        }
        this.textSize = textSize;
    }
    
    public final float getScaledTextSize() {
        return this.textSize;
    }
    
    public final int getBackgroundColor() {
        return this.backgroundColor;
    }
    
    public final int getStrokeColor() {
        final TextView strokeView = this.strokeView;
        // 0 while the stroke view is null; otherwise its text color, which is the outline color.
        return (strokeView != null) ? strokeView.getCurrentTextColor() : 0;
    }
    
    public final float getStrokeWidth() {
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            Paint paint = strokeView.getPaint();
            if (paint != null) {
                return paint.getStrokeWidth();
            }
        }
        return 0.0f;
    }
    
    public final void setOnLayoutListener( OnLayoutListener listener) {
        this.onLayoutListener = listener;
    }
    
    public final void setStrokeColor(int color) {
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            strokeView.setTextColor(color);
        }
    }
    
    public final void setStrokeWidth(float strokeWidth) {
        Paint paint = null;
        final TextView strokeView = this.strokeView;
        if (strokeView != null) {
            // 这个paint是属于strokeView的而不是当前item，至于这个Style.STROKE，相当于TextView文字描边，没有的话没有描边的效果
            paint = strokeView.getPaint();
        }
        if (paint != null) {
            paint.setStrokeWidth(strokeWidth);
        }
        // A width of exactly 0 turns the outline off; any other value turns it on, and the view
        // redraws either way.
        this.strokeDisabled = (strokeWidth == 0.0f);
        this.invalidate();
    }
}
