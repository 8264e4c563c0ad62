/*
 * Tells a video-erase screen when the user's horizontal scroll gesture has fully ended, so that
 * paused playback can restart. Touch up or cancel schedules message 1 on a main-thread handler 100
 * ms later. While fling scrolling continues, computeScroll keeps pushing that message back. When
 * it finally runs, handleMessage restarts playback and clears the touching and overScrolling
 * flags. Pending messages are dropped when the view is detached.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.zenratix.dashen.ui.activity.VideoEraseActivity;

import dssy.OnUserCancelTouchListener;
import dssy.VideoEraseListener;

public final class CustomHorizontalScrollView extends HorizontalScrollView implements Handler.Callback {
    public OnUserCancelTouchListener cancelTouchListener;
    public final Handler handler;
    public boolean overScrolling;
    public boolean touching;

    public CustomHorizontalScrollView(Context context, AttributeSet set) {
        super(context, set);
        // The handler calls back into this view on the main thread, where the view and the
        // activity are used.
        this.handler = new Handler(Looper.getMainLooper(), (Handler.Callback) this);
    }

    @Override
    public final void computeScroll() {
        Handler handler = this.handler;
        // While scrolling continues, postpone the pending "scroll ended" message.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 100L);
        }
        super.computeScroll();
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what == 1) {
            OnUserCancelTouchListener onUserCancelTouchListener = this.cancelTouchListener;
            if (onUserCancelTouchListener != null) {
                // The listener must be a VideoEraseListener, because its activity field is read
                // directly; the cast throws for any other implementation.
                VideoEraseActivity videoEraseActivity = ((VideoEraseListener) onUserCancelTouchListener).activity;
                if (videoEraseActivity.paused) {
                    videoEraseActivity.paused = false;
                    videoEraseActivity.getMediaPlayService().start();
                }
            }
            this.touching = false;
            this.overScrolling = false;
        }
        return true;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the pending message keeps handleMessage from restarting playback after the view
        // has left the window.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onOverScrolled(int i, int i2, boolean z, boolean z2) {
        // overScrolling is raised only for the duration of the super call, and only while a touch
        // gesture is active.
        if (this.touching) {
            this.overScrolling = true;
        }
        super.onOverScrolled(i, i2, z, z2);
        this.overScrolling = false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean z = true;
        this.touching = true;
        this.overScrolling = true;
        boolean onTouchEvent = super.onTouchEvent(motionEvent);
        this.overScrolling = false;
        // Masked action 1 is ACTION_UP and 3 is ACTION_CANCEL; only these end the gesture and
        // start the 100 ms countdown.
        if (motionEvent.getActionMasked() != 3 && motionEvent.getActionMasked() != 1) {
            z = false;
        }
        if (z) {
            Handler handler = this.handler;
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 100L);
        }
        return onTouchEvent;
    }

    public final void setOnUserCancelTouchListener(OnUserCancelTouchListener onUserCancelTouchListener) {
        this.cancelTouchListener = onUserCancelTouchListener;
    }
}
