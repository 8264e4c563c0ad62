/*
 * Looks up the back icon and the title in a toolbar whose root must be a ConstraintLayout. inflate
 * makes a detached toolbar, and bind wraps one already inside a screen's layout.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenratix.dashen.R;

/** View binding of res/layout/layout_toolbar.xml, the title bar of the native screens. */
public final class LayoutToolbarBinding {
    public final ConstraintLayout root;
    public final ImageView ivBack;
    public final TextView tvTitle;

    private LayoutToolbarBinding(View view) {
        root = (ConstraintLayout) view;
        // Both lookups search from this root, so the ids must sit inside the toolbar itself.
        ivBack = root.findViewById(R.id.iv_back);
        tvTitle = root.findViewById(R.id.tv_title);
    }

    public static LayoutToolbarBinding inflate(LayoutInflater inflater) {
        return new LayoutToolbarBinding(inflater.inflate(R.layout.layout_toolbar, null, false));
    }

    public static LayoutToolbarBinding bind(View view) {
        return new LayoutToolbarBinding(view);
    }
}
