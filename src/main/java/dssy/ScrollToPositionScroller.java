package dssy;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.zenratix.dashen.widget.ScrollLinearLayoutManager;

/** Smooth scroll of a ScrollLinearLayoutManager, at its scrollSpeed (milliseconds per inch). */
public final class ScrollToPositionScroller extends LinearSmoothScroller {
    public final ScrollLinearLayoutManager manager;

    public ScrollToPositionScroller(ScrollLinearLayoutManager manager, Context context) {
        super(context);
        this.manager = manager;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return manager.scrollSpeed / displayMetrics.densityDpi;
    }
}
