/*
 * Holds the download list screen's views, found once by id: the toolbar's own binding, the list
 * and the clear button. bind wraps a view that already exists; inflate creates the layout first.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import com.zenratix.dashen.R;

/** Binds res/layout/activity_download_list.xml. */
public final class ActivityDownloadListBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final RecyclerView recyclerView;
    public final Button btnClear;

    private ActivityDownloadListBinding(View root) {
        // The cast expects a LinearLayout root; any other top view throws here.
        this.root = (LinearLayout) root;
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.recyclerView = root.findViewById(R.id.recycler_view);
        this.btnClear = root.findViewById(R.id.btn_clear);
    }

    public static ActivityDownloadListBinding bind(View root) {
        return new ActivityDownloadListBinding(root);
    }

    public static ActivityDownloadListBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the activity attaches the root itself.
        return new ActivityDownloadListBinding(inflater.inflate(R.layout.activity_download_list, null, false));
    }
}
