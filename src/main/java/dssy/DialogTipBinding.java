/*
 * Holds the tip dialog's root, its message view and its single button; TipDialog dismisses itself
 * and runs its listener when that button is clicked.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.LinearLayout;
import com.zenratix.dashen.R;

/** The views of R.layout.dialog_tip. */
public final class DialogTipBinding {
    public final LinearLayout root;
    public final TextView tvContent;
    public final TextView tvConfirm;

    private DialogTipBinding(LinearLayout root) {
        this.root = root;
        this.tvContent = root.findViewById(R.id.tv_content);
        this.tvConfirm = root.findViewById(R.id.tv_confirm);
    }

    /**
     * Inflated with no parent, for use as a dialog's content view.
     */
    public static DialogTipBinding inflate(LayoutInflater inflater) {
        return new DialogTipBinding((LinearLayout) inflater.inflate(R.layout.dialog_tip, null, false));
    }
}
