/*
 * Wraps a layout whose root is a ScrollView holding a LinearLayout of results; bind wraps a view
 * that already exists, and inflate creates a new one without a parent.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenratix.dashen.R;

/** Binds res/layout/fragment_re_result.xml. */
public final class FragmentReResultBinding {
    public final ScrollView root;
    public final LinearLayout layoutResults;

    private FragmentReResultBinding(View root) {
        // The cast throws ClassCastException when the given root is not a ScrollView.
        this.root = (ScrollView) root;
        this.layoutResults = root.findViewById(R.id.layout_results);
    }

    public static FragmentReResultBinding bind(View root) {
        return new FragmentReResultBinding(root);
    }

    public static FragmentReResultBinding inflate(LayoutInflater inflater) {
        return new FragmentReResultBinding(inflater.inflate(R.layout.fragment_re_result, null, false));
    }
}
