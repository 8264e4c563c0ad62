/*
 * Holds the loading dialog's root and its message view; LoadingDialog sets the message and hides
 * the view when that text is null or empty.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.LinearLayout;
import com.zenratix.dashen.R;

/** The views of R.layout.dialog_loading. */
public final class DialogLoadingBinding {
    public final LinearLayout root;
    public final TextView tvMessage;

    private DialogLoadingBinding(LinearLayout root) {
        this.root = root;
        this.tvMessage = root.findViewById(R.id.tv_message);
    }

    public static DialogLoadingBinding inflate(LayoutInflater inflater) {
        return new DialogLoadingBinding((LinearLayout) inflater.inflate(R.layout.dialog_loading, null, false));
    }
}
