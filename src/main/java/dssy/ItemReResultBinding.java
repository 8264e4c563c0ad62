/*
 * Holds one result row's content text and action button, each looked up by id once. inflate builds
 * the row without a parent.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratix.dashen.R;

/** Binds res/layout/item_re_result.xml. */
public final class ItemReResultBinding {
    public final LinearLayout root;
    public final TextView tvContent;
    public final Button btnAction;

    private ItemReResultBinding(View root) {
        this.root = (LinearLayout) root;
        this.tvContent = root.findViewById(R.id.tv_content);
        this.btnAction = root.findViewById(R.id.btn_action);
    }

    public static ItemReResultBinding bind(View root) {
        return new ItemReResultBinding(root);
    }

    public static ItemReResultBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's XML layout params are dropped, so whoever adds the row
        // supplies them.
        return new ItemReResultBinding(inflater.inflate(R.layout.item_re_result, null, false));
    }
}
