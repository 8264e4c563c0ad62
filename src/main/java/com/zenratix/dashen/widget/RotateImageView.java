/*
 * An image view with a rotation animator that turns it from 0 to 360 degrees every 500 ms and
 * repeats without end. The animator is ended when the view is detached.
 */
package com.zenratix.dashen.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public final class RotateImageView extends AppCompatImageView {
    public final ObjectAnimator rotationAnimator;
    
    public RotateImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "rotation", new float[] { 0.0f, 360.0f });
        objectAnimator.setDuration(500L);
        objectAnimator.setInterpolator(new LinearInterpolator());
        // One full linear turn every 500 ms with no easing at the wrap.
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        this.rotationAnimator = objectAnimator;
    }
    
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // end() stops the endless repeat, so the animator stops updating the view's rotation once
        // it is detached.
        this.rotationAnimator.end();
    }
}
