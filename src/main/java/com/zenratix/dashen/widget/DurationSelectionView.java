/*
 * A range selector drawn over a video strip: two handle bitmaps mark the start and end of a
 * selection, the area outside them is dimmed, and lines join the handles along the top and bottom
 * edges. The first layout puts the left handle at 0 and the right one at the far edge. It also
 * fixes the track width that turns handle positions into fractions. Dragging a handle pauses
 * playback, and each move reports the new range to the listener's activity, which seeks and
 * updates its start, end and length labels. Lifting the finger seeks to the start and resumes
 * playback.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity;

import dssy.DensityUtil;
import androidx.core.graphics.drawable.DrawableKt;
import dssy.DurationSelectionListener;
import androidx.core.content.ContextCompat;
import dssy.TimeFormatter;
import dssy.ActivityVideoDurationSelectionBinding;
import dssy.VideoDurationSelectListener;

public final class DurationSelectionView extends View {
    public final Paint paint = new Paint();
    public final RectF rect = new RectF();
    /**
     * Handle images decoded at their intrinsic size; null if the drawable resource cannot be
     * loaded, and drawing then skips them.
     */
    public final Bitmap leftHandle;
    public final Bitmap rightHandle;
    /**
     * Width of one handle, taken from the left bitmap only; the right bitmap's width enters only
     * the initial right position, so the clamp and percent maths treat both handles as this wide.
     */
    public final float handleWidth;
    /**
     * Cleared by the first onLayout, so only the first layout sets positions and sizes.
     */
    public boolean firstLayout = true;
    /**
     * Left edges, in view pixels, of the two handle bitmaps; leftThumbX starts at 0 and
     * rightThumbX is set on the first layout.
     */
    public float leftThumbX;
    public float rightThumbX;
    public float viewWidth;
    public float viewHeight;
    /**
     * Distance a handle can travel: the view width minus two handles. It is the divisor in
     * getLeftPercent and getRightPercent.
     */
    public float trackWidth;
    public boolean draggingLeft;
    /**
     * Distance from the handle's left edge to the finger at ACTION_DOWN, subtracted on every move
     * so the handle keeps its grip point instead of jumping under the finger.
     */
    public float touchOffset;
    public DurationSelectionListener listener;
    
    public DurationSelectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.transparent_black2));
        // The 3 dp stroke width sets the thickness of the top and bottom lines drawn between the
        // handles.
        paint.setStrokeWidth(DensityUtil.dpToPx(3.0F));
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bitmap_cut_slide_left);
        leftHandle = (drawable != null) ? DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null) : null;
        Drawable drawable2 = ContextCompat.getDrawable(context, R.drawable.bitmap_cut_slide_right);
        rightHandle = (drawable2 != null) ? DrawableKt.toBitmap(drawable2, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight(), null) : null;
        handleWidth = (leftHandle != null) ? leftHandle.getWidth() : 0;
    }
    
    /**
     * Releases the pixel memory of both handle bitmaps when the view leaves the window.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap bitmap = leftHandle;
        if (bitmap != null) {
            bitmap.recycle();
        }
        Bitmap bitmap2 = rightHandle;
        if (bitmap2 != null) {
            bitmap2.recycle();
        }
    }
    
    /**
     * Draws the handles and connecting lines in white, then dims the parts outside the selection.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Paint paint = this.paint;
        // -1 is opaque white, used for the handle bitmaps and the two edge lines.
        paint.setColor(-1);
        Bitmap bitmap = this.leftHandle;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, this.leftThumbX, 0.0f, paint);
        }
        Bitmap bitmap2 = this.rightHandle;
        if (bitmap2 != null) {
            canvas.drawBitmap(bitmap2, this.rightThumbX, 0.0f, paint);
        }
        // Lines run from the right edge of the left handle to the left edge of the right handle,
        // at y = 0 and y = viewHeight, so they frame only the selected span.
        canvas.drawLine(this.leftThumbX + this.handleWidth, 0.0f, this.rightThumbX, 0.0f, paint);
        canvas.drawLine(this.leftThumbX + this.handleWidth, this.viewHeight, this.rightThumbX, this.viewHeight, paint);
        // Integer.MIN_VALUE is 0x80000000, black at half alpha, which dims whatever lies under the
        // unselected parts.
        paint.setColor(Integer.MIN_VALUE);
        RectF rectF = this.rect;
        // Left dim area runs from x = handleWidth to the left handle's current left edge; while
        // leftThumbX is at most handleWidth the rect is empty and the check skips it.
        rectF.set(this.handleWidth, 0.0f, this.leftThumbX, this.viewHeight);
        if (rectF.right > rectF.left) {
            canvas.drawRect(rectF, paint);
        }
        // Right dim area runs from the right handle's right edge to viewWidth - handleWidth; it is
        // empty, and skipped, while the right handle sits at its far limit.
        rectF.set(this.rightThumbX + this.handleWidth, 0.0f, this.viewWidth - this.handleWidth, this.viewHeight);
        if (rectF.right > rectF.left) {
            canvas.drawRect(rectF, paint);
        }
    }
    
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the first layout sets the geometry; later layouts, even at a new size, leave sizes
        // and handle positions unchanged, so a relayout does not move the handles.
        if (this.firstLayout) {
            this.firstLayout = false;
            int n = right - left;
            Bitmap rightHandle = this.rightHandle;
            // Example: a 1000 px wide view with 40 px handles puts rightThumbX at 960 and
            // trackWidth at 920, so getRightPercent starts at (960 - 40) / 920 = 1.0.
            this.rightThumbX = n - ((rightHandle == null) ? 0 : rightHandle.getWidth());
            this.viewWidth = (float) n;
            this.viewHeight = (float) (bottom - top);
            this.trackWidth = this.viewWidth - this.handleWidth * 2;
        }
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            // ACTION_DOWN: start dragging the handle under the finger
            case 0:
                float rawX = motionEvent.getX();
                // A touch counts only when its x is strictly inside a handle's span; y is not
                // tested, so a touch at any height over a handle grabs it.
                if (rawX > this.leftThumbX && rawX < this.leftThumbX + this.handleWidth) {
                    this.touchOffset = rawX - this.leftThumbX;
                    this.draggingLeft = true;
                    // The listener must be a VideoDurationSelectListener, or this cast throws.
                    // Playback pauses while a handle is dragged.
                    DurationSelectionListener listener = this.listener;
                    if (listener != null) {
                        ((VideoDurationSelectListener) listener).activity.getMediaPlayService().pause();
                    }
                    // Returning true claims the gesture so this view gets the following move and
                    // up events; a down that misses both handles falls through to super.
                    return true;
                }
                if (rawX > this.rightThumbX && rawX < this.rightThumbX + this.handleWidth) {
                    this.touchOffset = rawX - this.rightThumbX;
                    this.draggingLeft = false;
                    DurationSelectionListener listener2 = this.listener;
                    if (listener2 != null) {
                        ((VideoDurationSelectListener) listener2).activity.getMediaPlayService().pause();
                    }
                    return true;
                }
                break;
            // ACTION_MOVE: move the dragged handle, keeping a gap to the other one
            case 2:
                float rawX2 = motionEvent.getX();
                if (this.draggingLeft) {
                    // The left handle is clamped to [0, rightThumbX - handleWidth - 10], which
                    // keeps at least 10 px between its right edge and the right handle.
                    boolean b = rawX2 - this.touchOffset < 0.0f;
                    float leftThumbX;
                    if (b) {
                        leftThumbX = 0.0f;
                    } else {
                        // Example: with rightThumbX 500 and handleWidth 40, a drag to 470 stops
                        // the left handle at 450, leaving 10 px before the right handle.
                        b = (rawX2 - this.touchOffset > this.rightThumbX - this.handleWidth - 10);
                        if (b) {
                            leftThumbX = this.rightThumbX - this.handleWidth - 10;
                        } else {
                            leftThumbX = rawX2 - this.touchOffset;
                        }
                    }
                    this.leftThumbX = leftThumbX;
                }
                else {
                    // The right handle is clamped to [leftThumbX + handleWidth + 10, viewWidth -
                    // handleWidth], mirroring the left-handle rule.
                    boolean b = rawX2 - this.touchOffset > this.viewWidth - this.handleWidth;
                    float rightThumbX;
                    if (b) {
                        rightThumbX = this.viewWidth - this.handleWidth;
                    }
                    else {
                        b = (rawX2 - this.touchOffset < this.leftThumbX + this.handleWidth + 10);
                        if (b) {
                            rightThumbX = this.leftThumbX + this.handleWidth + 10;
                        } else {
                            rightThumbX = rawX2 - this.touchOffset;
                        }
                    }
                    this.rightThumbX = rightThumbX;
                }
                // Each move turns the handle positions into fractions of the media duration.
                // Example: with duration 60000 and fractions 0.25 and 0.75, it seeks to 15000 and
                // passes 30000, 15000 and 45000 to the length, start and end labels.
                DurationSelectionListener listener3 = this.listener;
                if (listener3 != null) {
                    float leftPercent = this.getLeftPercent();
                    float rightPercent = this.getRightPercent();
                    VideoDurationSelectionActivity activity = ((VideoDurationSelectListener)listener3).activity;
                    activity.getMediaPlayService().seekTo((int)(activity.getMediaPlayService().getDuration() * leftPercent), false);
                    ActivityVideoDurationSelectionBinding videoDurationSelectionBinding = activity.binding;
                    videoDurationSelectionBinding.tvDuration.setText((CharSequence) TimeFormatter.formatTime((int)((rightPercent - leftPercent) * activity.getMediaPlayService().getDuration())));
                    videoDurationSelectionBinding = activity.binding;
                    videoDurationSelectionBinding.tvStartTime.setText((CharSequence) TimeFormatter.formatTime((int)(activity.getMediaPlayService().getDuration() * leftPercent)));
                    videoDurationSelectionBinding = activity.binding;
                    videoDurationSelectionBinding.tvEndTime.setText((CharSequence) TimeFormatter.formatTime((int)(activity.getMediaPlayService().getDuration() * rightPercent)));
                }
                this.invalidate();
                return true;
            // ACTION_UP / ACTION_CANCEL: seek to the selection start and resume playback
            case 1:
            case 3:
                // Seeks back to the selection start and restarts playback, so the pause from
                // ACTION_DOWN ends at the new range start.
                DurationSelectionListener listener4 = this.listener;
                if (listener4 != null) {
                    float leftPercent = this.getLeftPercent();
                    this.getRightPercent();
                    VideoDurationSelectionActivity activity = ((VideoDurationSelectListener) listener4).activity;
                    activity.getMediaPlayService().seekTo((int)(activity.getMediaPlayService().getDuration() * leftPercent), false);
                    activity.getMediaPlayService().start();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(motionEvent);
    }
    
    /**
     * Fraction of the track before the left handle, 0 at the far left; before the first layout
     * trackWidth is 0, so the result is not a finite number.
     */
    public final float getLeftPercent() {
        return this.leftThumbX / this.trackWidth;
    }
    
    /**
     * Offset by one handle width so the right handle at viewWidth - handleWidth gives 1.0.
     * Example: viewWidth 1000, handle 40 and rightThumbX 500 give 460 / 920 = 0.5.
     */
    public final float getRightPercent() {
        return (this.rightThumbX - this.handleWidth) / this.trackWidth;
    }
    
    /**
     * The listener must be a VideoDurationSelectListener, since touch handling casts it to reach
     * the activity; null turns reporting off.
     */
    public final void setListener(DurationSelectionListener durationSelectionListener) {
        this.listener = durationSelectionListener;
    }
}
