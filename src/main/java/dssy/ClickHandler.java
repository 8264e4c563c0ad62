package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.MainActivity;

/** Clicks on a screen's views. Selectors: 4 MainActivity's tabs (a tab shows its page). */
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
                activity.binding.viewPager.setCurrentItem(activity.tabViews.indexOf(v), false);
                break;
            }
            default:
                throw new IllegalArgumentException("selector " + selector);
        }
    }
}
