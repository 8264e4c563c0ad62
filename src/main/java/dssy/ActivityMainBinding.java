/*
 * Holds the main screen's page container and its two bottom tabs, found once by id after
 * inflation.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.zenratix.dashen.R;

/** The views of R.layout.activity_main. */
public final class ActivityMainBinding {
    public final LinearLayout root;
    public final ViewPager2 viewPager;
    public final TextView tvBottomNavHome;
    public final TextView tvBottomNavMine;

    /**
     * Takes the root already cast; only inflate builds this binding, as there is no bind method
     * for an existing view.
     */
    private ActivityMainBinding(LinearLayout root) {
        this.root = root;
        this.viewPager = root.findViewById(R.id.view_pager);
        this.tvBottomNavHome = root.findViewById(R.id.tv_bottom_nav_home);
        this.tvBottomNavMine = root.findViewById(R.id.tv_bottom_nav_mine);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The cast expects a LinearLayout root; any other type throws ClassCastException.
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
