/*
 * A LinearLayoutManager whose smooth scrolls to a position run through a ScrollToPositionScroller
 * built with this manager, in place of the default scroller.
 */
package com.zenratix.dashen.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import dssy.ScrollToPositionScroller;

public class ScrollLinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    public final float scrollSpeed = 10.0f;
    public ScrollLinearLayoutManager(Context context) {
        // Defaults to a vertical list that is not reversed.
        this(context, VERTICAL, false);
    }
    
    public ScrollLinearLayoutManager(final Context context, final int n, final boolean b) {
        super(context, n, b);
    }
    
    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int n) {
        Context context = recyclerView.getContext();
     
        // A new scroller is made on each call with the RecyclerView's context; startSmoothScroll
        // stops any other smooth scroll still running.
        LinearSmoothScroller linearSmoothScroller = new ScrollToPositionScroller(this, context);
        linearSmoothScroller.setTargetPosition(n);
        this.startSmoothScroll(linearSmoothScroller);
    }
}
