/*
 * Holds the image panel's views, found once by id from a CardView root: cancel and confirm
 * buttons, an alpha slider, and add and replace actions.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.zenratix.dashen.R;

/** View binding of res/layout/content_vwm_image.xml, the image panel of VideoWatermarkActivity. */
public final class ContentVwmImageBinding {
    public final CardView root;
    /**
     * This binding has a cancel button where ContentIwmImageBinding has a delete button, under a
     * different id.
     */
    public final ImageView ivWmiCancel;
    public final ImageView ivWmiConfirm;
    public final SeekBar sbWmiAlpha;
    public final TextView tvWmiAdd;
    public final TextView tvWmiReplace;

    private ContentVwmImageBinding(View view) {
        root = (CardView) view;
        // The lookups go through the cast root field, which holds the same view as the parameter.
        ivWmiCancel = root.findViewById(R.id.iv_wmi_cancel);
        ivWmiConfirm = root.findViewById(R.id.iv_wmi_confirm);
        sbWmiAlpha = root.findViewById(R.id.sb_wmi_alpha);
        tvWmiAdd = root.findViewById(R.id.tv_wmi_add);
        tvWmiReplace = root.findViewById(R.id.tv_wmi_replace);
    }

    public static ContentVwmImageBinding inflate(LayoutInflater inflater) {
        return new ContentVwmImageBinding(inflater.inflate(R.layout.content_vwm_image, null, false));
    }

    public static ContentVwmImageBinding bind(View view) {
        return new ContentVwmImageBinding(view);
    }
}
