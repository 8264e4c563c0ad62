/*
 * A horizontal speed slider with integer progress from 0 to max (100), starting at 50. onDraw
 * paints a gray track, a blue fill up to the progress, five white marker dots and a thumb bitmap.
 * onLayout records the size the drawing uses, and onMeasure makes the view as tall as the thumb.
 * Touch down and drags set progress from the finger's x and, through the listener's activity,
 * refresh the speed label and apply the activity's speed to the media player.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.VideoSpeedActivity;

import dssy.ActivityVideoSpeedBinding;

import dssy.DensityUtil;
import androidx.core.graphics.drawable.DrawableKt;
import dssy.MediaPlayService;
import androidx.core.content.ContextCompat;
import dssy.SpeedChangeListener;
import dssy.SpeedRateSeekListener;

public final class SpeedSeekBar extends View {
    
    public final Paint paint = new Paint();
    public final RectF rect = new RectF();
    public final Bitmap thumb;
    public final int trackColor;
    public final int progressColor;
    /**
     * Thickness of the bar, used in full and centered on the view's middle.
     */
    public final float barHalfHeight;
    /**
     * Radius of the marker dots; the two end dots are inset by it so they stay inside the view.
     */
    public final float dotRadius;
    public float width;
    public float height;
    /**
     * Kept within 0..max, since touch input is clamped to that range.
     */
    public int progress;
    public SpeedChangeListener listener;
    public final int max;
    
    public final float getMax() {
        return (float)this.max;
    }
    
    public final float getProgress() {
        return this.progress;
    }
    
    public SpeedSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.progress = 50;
        this.max = 100;
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bitmap_seek);
        this.thumb = (drawable != null) ? DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null) : null;
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(DensityUtil.dpToPx(3.0F));
        this.progressColor = context.getColor(R.color.holo_blue_dark);
        this.trackColor = context.getColor(R.color.unavailable_gray);
        this.barHalfHeight = DensityUtil.dpToPx(5.0F);
        this.dotRadius = DensityUtil.dpToPx(4.0F);
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
      
        RectF rectF = this.rect;
        // The gray track spans the full width; the blue fill on top ends at width * progress /
        // max, for example 400 px for progress 50 on an 800 px view.
        rectF.set(0.0f, (this.height - this.barHalfHeight) / 2.0f, this.width, (this.height + this.barHalfHeight) / 2.0f);
        Paint paint = this.paint;
        paint.setColor(this.trackColor);
        canvas.drawRect(rectF, paint);
        rectF.set(0.0f, (this.height - this.barHalfHeight) / 2.0f, this.width * this.progress / this.max, (this.height + this.barHalfHeight) / 2.0f);
        paint.setColor(this.progressColor);
        canvas.drawRect(rectF, paint);
        paint.setColor(-1);
        // Dots sit at the start, quarter, half, three-quarter and end positions on the center
        // line.
        canvas.drawCircle(this.dotRadius, this.height / 2.0f, this.dotRadius, paint);
        canvas.drawCircle(this.width / 4.0f, this.height / 2.0f, this.dotRadius, paint);
        canvas.drawCircle(this.width * 2 / 4.0f, this.height / 2.0f, this.dotRadius, paint);
        canvas.drawCircle(this.width * 3 / 4.0f, this.height / 2.0f, this.dotRadius, paint);
        canvas.drawCircle(this.width - this.dotRadius, this.height / 2.0f, this.dotRadius, paint);
        Bitmap bitmap = this.thumb;
        if (bitmap != null) {
            // The thumb is centered on the fill end, then clamped into [0, width - thumbWidth].
            // With an 800 px view and a 40 px thumb, progress 100 gives 780, drawn at 760, and
            // progress 0 gives -20, drawn at 0.
            float n = this.width * this.progress / this.max - bitmap.getWidth() / 2;
            if (n < 0.0f) {
                n = 0.0f;
            }
            float n2 = this.width - bitmap.getWidth();
            canvas.drawBitmap(bitmap, n > n2 ? n2 : n, 0.0f, paint);
        }
    }
    
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.width = (float)(right - left);
        this.height = (float)(bottom - top);
    }
    
    @Override
    public final void onMeasure(int n, int n2) {
        super.onMeasure(n, n2);
        Bitmap thumb = this.thumb;
        // Width follows the parent's measure spec; height is the thumb bitmap's height, or 0 when
        // there is no thumb, which leaves nothing visible.
        setMeasuredDimension(View.getDefaultSize(this.getSuggestedMinimumWidth(), n), (thumb == null) ? 0 : thumb.getHeight());
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        // Without a thumb the bar does not handle touches and leaves them to View's default
        // handling.
        if (this.thumb == null) {
            return super.onTouchEvent(motionEvent);
        }
        switch (motionEvent.getActionMasked()) {
            case 0:
            case 2:
                // Finger x maps linearly to progress and is truncated: x 200 on an 800 px view
                // gives 25. Drags past either end are clamped to 0 or max.
                this.progress = (int)(this.max * x / this.width);
                if (this.progress < 0) {
                    this.progress = 0;
                }
                if (this.progress > this.max) {
                    this.progress = this.max;
                }
                final SpeedChangeListener listener = this.listener;
                if (listener != null) {
                    // The listener must be a SpeedRateSeekListener, or this cast throws.
                    final VideoSpeedActivity activity = ((SpeedRateSeekListener)listener).activity;
                    ActivityVideoSpeedBinding videoSpeedBinding = activity.binding;
                    // The label and the speed both come from the activity, which is asked after
                    // progress has changed.
                    videoSpeedBinding.speedLabel.setText((CharSequence) activity.getString(R.string.video_speed_format_value, new Object[]{activity.getSpeedLabel()}));
                    MediaPlayService mediaPlayService = activity.getMediaPlayService();
                    double speed = activity.getSpeed();
                    // The speed is set only while the player service is not released; an exception
                    // from setPlaybackParams is caught so it does not end the drag.
                    if (!mediaPlayService.released) {
                        try {
                            MediaPlayer mediaPlayer = mediaPlayService.mediaPlayer;
                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float) speed));
                        } catch (Exception e) {
                            // a failed speed change is ignored
                        }
                    }
                }
                this.invalidate();
                // Down and move are consumed so the drag keeps coming here; up and other actions
                // go to super.
                return true;
        }
        return super.onTouchEvent(motionEvent);
    }
    
    
    public final void setOnSeekBarChangeListener(SpeedChangeListener listener) {
        this.listener = listener;
    }
}
