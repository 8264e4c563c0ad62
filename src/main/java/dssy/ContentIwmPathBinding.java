/*
 * Holds the views of a path panel: apply and confirm buttons, size and alpha sliders, eight preset
 * colour swatches, a selected-colour view and a custom-colour button. All of them are found by id
 * in the constructor.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.cardview.widget.CardView;
import com.zenratix.dashen.R;

/** Binds res/layout/content_iwm_path.xml. */
public final class ContentIwmPathBinding {
    public final CardView root;
    public final ImageView ivWmpApply;
    public final ImageView ivWmpConfirm;
    /**
     * This class sets no range or listener on either slider.
     */
    public final SeekBar sbWmpSize;
    public final SeekBar sbWmpAlpha;
    public final View vWmpSelectedColor;
    public final ImageView ivWmpCustomColor;
    /**
     * The eight swatches are separate fields rather than an array, so code that handles them all
     * must name each one.
     */
    public final View vWmpColor1;
    public final View vWmpColor2;
    public final View vWmpColor3;
    public final View vWmpColor4;
    public final View vWmpColor5;
    public final View vWmpColor6;
    public final View vWmpColor7;
    public final View vWmpColor8;

    private ContentIwmPathBinding(View root) {
        // The cast requires a CardView root. A missing id leaves its field null rather than
        // failing here.
        this.root = (CardView) root;
        this.ivWmpApply = root.findViewById(R.id.iv_wmp_apply);
        this.ivWmpConfirm = root.findViewById(R.id.iv_wmp_confirm);
        this.sbWmpSize = root.findViewById(R.id.sb_wmp_size);
        this.sbWmpAlpha = root.findViewById(R.id.sb_wmp_alpha);
        this.vWmpSelectedColor = root.findViewById(R.id.v_wmp_selected_color);
        this.ivWmpCustomColor = root.findViewById(R.id.iv_wmp_custom_color);
        this.vWmpColor1 = root.findViewById(R.id.v_wmp_color1);
        this.vWmpColor2 = root.findViewById(R.id.v_wmp_color2);
        this.vWmpColor3 = root.findViewById(R.id.v_wmp_color3);
        this.vWmpColor4 = root.findViewById(R.id.v_wmp_color4);
        this.vWmpColor5 = root.findViewById(R.id.v_wmp_color5);
        this.vWmpColor6 = root.findViewById(R.id.v_wmp_color6);
        this.vWmpColor7 = root.findViewById(R.id.v_wmp_color7);
        this.vWmpColor8 = root.findViewById(R.id.v_wmp_color8);
    }

    public static ContentIwmPathBinding bind(View root) {
        return new ContentIwmPathBinding(root);
    }

    public static ContentIwmPathBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent leaves the root's layout_ attributes unapplied until the
        // caller adds it to a container.
        return new ContentIwmPathBinding(inflater.inflate(R.layout.content_iwm_path, null, false));
    }
}
