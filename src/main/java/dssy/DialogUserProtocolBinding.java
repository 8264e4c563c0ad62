/*
 * Holds the agreement dialog's root, its text and its disagree and agree buttons;
 * UserProtocolDialog finishes the activity on disagree and, on agree, stores the flag and runs its
 * listener.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.LinearLayout;
import com.zenratix.dashen.R;

/** The views of R.layout.dialog_user_protocol. */
public final class DialogUserProtocolBinding {
    public final LinearLayout root;
    public final TextView tvUpContent;
    public final TextView tvUpDisagree;
    public final TextView tvUpAgree;

    /**
     * Each view is found by id once, so callers reuse these references instead of searching the
     * tree again.
     */
    private DialogUserProtocolBinding(LinearLayout root) {
        this.root = root;
        this.tvUpContent = root.findViewById(R.id.tv_up_content);
        this.tvUpDisagree = root.findViewById(R.id.tv_up_disagree);
        this.tvUpAgree = root.findViewById(R.id.tv_up_agree);
    }

    public static DialogUserProtocolBinding inflate(LayoutInflater inflater) {
        return new DialogUserProtocolBinding((LinearLayout) inflater.inflate(R.layout.dialog_user_protocol, null, false));
    }
}
