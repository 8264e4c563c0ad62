package dssy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenratix.dashen.R;

/** The views of R.layout.layout_toolbar, included by the native screens under the id toolbar. */
public final class ToolbarBinding {
    public final ConstraintLayout root;
    public final ImageView ivBack;
    public final TextView tvTitle;

    private ToolbarBinding(ConstraintLayout root) {
        this.root = root;
        this.ivBack = root.findViewById(R.id.iv_back);
        this.tvTitle = root.findViewById(R.id.tv_title);
    }

    public static ToolbarBinding bind(View toolbar) {
        return new ToolbarBinding((ConstraintLayout) toolbar);
    }
}
