/*
 * Routes clicks by a selector fixed at construction. Selector 4 casts the target to MainActivity
 * and switches viewPager to the clicked tab's index in tabViews. Selector 5 toggles playback
 * through MediaPlayActivity's service.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.MainActivity;
import com.zenratix.dashen.ui.activity.MediaPlayActivity;

/**
 * Clicks on a screen's views. Selectors: 4 MainActivity's tabs (a tab shows its page), 5
 * MediaPlayActivity's play/pause.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int selector;

    public ClickHandler(Object target, int selector) {
        this.target = target;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        switch (selector) {
            case 4: {
                MainActivity activity = (MainActivity) target;
                // The page index is the clicked view's position in tabViews. Passing false makes
                // the pager jump without a smooth scroll.
                activity.binding.viewPager.setCurrentItem(activity.tabViews.indexOf(v), false);
                break;
            }
            case 5:
                MediaToolRunner.togglePlay(((MediaPlayActivity) target).getMediaPlayService());
                break;
            default:
                // Any selector other than 4 or 5 throws IllegalArgumentException on the first
                // click, not at construction.
                throw new IllegalArgumentException("selector " + selector);
        }
    }
}
