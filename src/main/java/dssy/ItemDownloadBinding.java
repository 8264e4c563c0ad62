/*
 * Holds the views of one download row, each looked up by id once when the binding is built. bind
 * wraps a row that already exists, and inflate makes the row first.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratix.dashen.R;

/** Binds res/layout/item_download.xml. */
public final class ItemDownloadBinding {
    public final LinearLayout root;
    public final TextView tvName;
    public final TextView tvStatus;
    public final Button play;
    public final Button retry;
    public final Button delete;

    private ItemDownloadBinding(View root) {
        // The cast throws if the layout's root is not a LinearLayout. An id that is missing leaves
        // its field null.
        this.root = (LinearLayout) root;
        this.tvName = root.findViewById(R.id.tv_name);
        this.tvStatus = root.findViewById(R.id.tv_status);
        this.play = root.findViewById(R.id.play);
        this.retry = root.findViewById(R.id.retry);
        this.delete = root.findViewById(R.id.delete);
    }

    public static ItemDownloadBinding bind(View root) {
        return new ItemDownloadBinding(root);
    }

    public static ItemDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies the row's layout params even when attachToParent is false, in which
        // case the caller, such as a RecyclerView, adds the row.
        return new ItemDownloadBinding(inflater.inflate(R.layout.item_download, parent, attachToParent));
    }
}
