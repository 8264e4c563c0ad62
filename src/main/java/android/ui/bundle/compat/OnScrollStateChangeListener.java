/*
 * Callback that passes the view being scrolled and the touch event that changed its scroll state.
 */
package android.ui.bundle.compat;

import android.view.MotionEvent;
import android.view.View;

public interface OnScrollStateChangeListener {
    void OnScrollStateChange(View view, MotionEvent e2);
}
