/*
 * Holds the paint panel's views: close and reset buttons, size and alpha sliders, a palette
 * button, eight colour swatches and a selected-colour view. Each is found once by id from the
 * CardView root.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.cardview.widget.CardView;
import com.zenratix.dashen.R;

/** View binding of res/layout/content_vwm_path.xml, the paint panel of VideoWatermarkActivity. */
public final class ContentVwmPathBinding {
    public final CardView root;
    /**
     * Close and reset stand where ContentIwmPathBinding has apply and confirm; neither binding
     * sets click handling.
     */
    public final ImageView ivWmpClose;
    public final ImageView ivWmpReset;
    public final SeekBar sbWmpSize;
    public final SeekBar sbWmpAlpha;
    public final ImageView ivWmpPalette;
    /**
     * Eight swatches as separate fields, using the same ids, v_wmp_color1 to v_wmp_color8, as
     * ContentIwmPathBinding.
     */
    public final View vWmpColor1;
    public final View vWmpColor2;
    public final View vWmpColor3;
    public final View vWmpColor4;
    public final View vWmpColor5;
    public final View vWmpColor6;
    public final View vWmpColor7;
    public final View vWmpColor8;
    public final View vWmpSelectedColor;

    private ContentVwmPathBinding(View view) {
        // The cast fails with ClassCastException if the root is not a CardView. An id the layout
        // lacks leaves its field null.
        root = (CardView) view;
        ivWmpClose = root.findViewById(R.id.iv_wmp_close);
        ivWmpReset = root.findViewById(R.id.iv_wmp_reset);
        sbWmpSize = root.findViewById(R.id.sb_wmp_size);
        sbWmpAlpha = root.findViewById(R.id.sb_wmp_alpha);
        ivWmpPalette = root.findViewById(R.id.iv_wmp_palette);
        vWmpColor1 = root.findViewById(R.id.v_wmp_color1);
        vWmpColor2 = root.findViewById(R.id.v_wmp_color2);
        vWmpColor3 = root.findViewById(R.id.v_wmp_color3);
        vWmpColor4 = root.findViewById(R.id.v_wmp_color4);
        vWmpColor5 = root.findViewById(R.id.v_wmp_color5);
        vWmpColor6 = root.findViewById(R.id.v_wmp_color6);
        vWmpColor7 = root.findViewById(R.id.v_wmp_color7);
        vWmpColor8 = root.findViewById(R.id.v_wmp_color8);
        vWmpSelectedColor = root.findViewById(R.id.v_wmp_selected_color);
    }

    public static ContentVwmPathBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes are not applied, and the caller must
        // add it to a container.
        return new ContentVwmPathBinding(inflater.inflate(R.layout.content_vwm_path, null, false));
    }

    public static ContentVwmPathBinding bind(View view) {
        return new ContentVwmPathBinding(view);
    }
}
