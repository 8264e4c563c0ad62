package dssy;

import android.view.View;

/**
 * Clicks on a screen's views, by selector: 3 DownloadListActivity, 6 RedeemVipActivity (each
 * screen's case comes in with it).
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Object target;
    public final int selector;

    public ActivityClickListener(Object target, int selector) {
        this.target = target;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        switch (selector) {
            default:
                throw new IllegalArgumentException("selector " + selector);
        }
    }
}
