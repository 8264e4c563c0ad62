/*
 * Holds the confirm dialog's root and its four text views, looked up once after inflation;
 * ConfirmDialog fills the title, message and both button labels through them.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.LinearLayout;
import com.zenratix.dashen.R;

/** The views of R.layout.dialog_confirm. */
public final class DialogConfirmBinding {
    public final LinearLayout root;
    public final TextView tvDcTitle;
    public final TextView tvDcContent;
    public final TextView tvDcNegative;
    public final TextView tvDcPositive;

    private DialogConfirmBinding(LinearLayout root) {
        this.root = root;
        this.tvDcTitle = root.findViewById(R.id.tv_dc_title);
        this.tvDcContent = root.findViewById(R.id.tv_dc_content);
        this.tvDcNegative = root.findViewById(R.id.tv_dc_negative);
        this.tvDcPositive = root.findViewById(R.id.tv_dc_positive);
    }

    public static DialogConfirmBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, for use as a dialog's content view; the cast assumes the
        // layout's root is a LinearLayout.
        return new DialogConfirmBinding((LinearLayout) inflater.inflate(R.layout.dialog_confirm, null, false));
    }
}
