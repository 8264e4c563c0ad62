/*
 * A RecyclerView that intercepts every touch and consumes it without acting on it, so neither
 * scrolling nor its child views respond to touch.
 */
package com.zenratix.dashen.widget;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public final class UnTouchableRecyclerView extends RecyclerView {
    public UnTouchableRecyclerView( Context context) {
        super(context);
    }
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }
}
