/*
 * Looks up the image panel's views once, by id, when the binding is built. Use inflate to get a
 * new view tree or bind to wrap an existing one.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import com.zenratix.dashen.R;

/** Binds res/layout/content_iwm_image.xml. */
public final class ContentIwmImageBinding {
    public final CardView root;
    public final ImageView ivWmiDelete;
    public final ImageView ivWmiConfirm;
    public final SeekBar sbWmiAlpha;
    public final TextView tvWmiReplace;
    public final TextView tvWmiAdd;

    private ContentIwmImageBinding(View root) {
        // The root must be a CardView or this cast throws ClassCastException. An id missing from
        // the layout leaves its field null.
        this.root = (CardView) root;
        this.ivWmiDelete = root.findViewById(R.id.iv_wmi_delete);
        this.ivWmiConfirm = root.findViewById(R.id.iv_wmi_confirm);
        this.sbWmiAlpha = root.findViewById(R.id.sb_wmi_alpha);
        this.tvWmiReplace = root.findViewById(R.id.tv_wmi_replace);
        this.tvWmiAdd = root.findViewById(R.id.tv_wmi_add);
    }

    public static ContentIwmImageBinding bind(View root) {
        return new ContentIwmImageBinding(root);
    }

    public static ContentIwmImageBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes are not applied and the caller must
        // add root to a container itself.
        return new ContentIwmImageBinding(inflater.inflate(R.layout.content_iwm_image, null, false));
    }
}
