/*
 * Slows a ScrollLinearLayoutManager's smooth scrolls to the speed held on that manager by
 * overriding how long the scroller spends on each pixel.
 */
package dssy;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.zenratix.dashen.widget.ScrollLinearLayoutManager;

/** A smooth scroll at its layout manager's slow scrollSpeed (milliseconds per inch). */
public final class ScrollToPositionScroller extends LinearSmoothScroller {
	private final ScrollLinearLayoutManager manager;

	public ScrollToPositionScroller(final ScrollLinearLayoutManager manager, final Context context) {
		super(context);
		this.manager = manager;
	}

	@Override
	protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
		// Milliseconds per pixel are the manager's milliseconds per inch divided by pixels per
		// inch. For example, 100 at 400 dpi gives 0.25.
		return manager.scrollSpeed / (float) displayMetrics.densityDpi;
	}
}
