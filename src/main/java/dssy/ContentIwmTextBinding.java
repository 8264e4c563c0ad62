/*
 * Holds the views of a text style panel: delete and confirm buttons, six tab labels (colour, size,
 * stroke, shadow, background colour and spacing) and a ConstraintLayout section for each. Every
 * field is filled once in the constructor by id lookup. Which section is visible, and what each
 * control does, is up to the code that uses the binding.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenratix.dashen.R;

/** Binds res/layout/content_iwm_text.xml. */
public final class ContentIwmTextBinding {
    public final CardView root;
    /**
     * Delete and confirm are only exposed here; whoever holds the binding sets their click
     * handling.
     */
    public final ImageView ivWmtDelete;
    public final ImageView ivWmtConfirm;
    public final LinearLayout layoutWmtTabs;
    /**
     * Tab labels. The binding only holds them and links none of them to a section.
     */
    public final TextView tvWmtTextColor;
    public final TextView tvWmtTextSize;
    public final TextView tvWmtTextStroke;
    public final TextView tvWmtTextShadow;
    public final TextView tvWmtTextBgColor;
    public final TextView tvWmtTextSpacing;
    /**
     * Text colour section: an alpha slider, a selected-colour view, a custom-colour button and
     * eight swatches.
     */
    public final ConstraintLayout layoutWmtTextColor;
    /**
     * The binding sets no range on this slider, so its scale comes from the layout.
     */
    public final SeekBar sbWmtTextAlpha;
    public final View vWmtSelectedColor;
    /**
     * Each colour section (text, stroke, shadow and background) has its own custom-colour button.
     */
    public final ImageView ivWmtCustomColor;
    /**
     * Swatches 1 to 8 are separate fields, so code that treats them alike must list all eight.
     */
    public final View vWmtColor1;
    public final View vWmtColor2;
    public final View vWmtColor3;
    public final View vWmtColor4;
    public final View vWmtColor5;
    public final View vWmtColor6;
    public final View vWmtColor7;
    public final View vWmtColor8;
    /**
     * The size section holds only sbWmtTextSize.
     */
    public final ConstraintLayout layoutWmtSize;
    public final SeekBar sbWmtTextSize;
    /**
     * The stroke section has colour controls but, unlike the other colour sections, no slider in
     * this binding.
     */
    public final ConstraintLayout layoutWmtStroke;
    public final View vWmtStrokeSelectedColor;
    public final ImageView ivWmtStrokeCustomColor;
    /**
     * The same eight-swatch pattern as the text colour section, under the stroke ids.
     */
    public final View vWmtStrokeColor1;
    public final View vWmtStrokeColor2;
    public final View vWmtStrokeColor3;
    public final View vWmtStrokeColor4;
    public final View vWmtStrokeColor5;
    public final View vWmtStrokeColor6;
    public final View vWmtStrokeColor7;
    public final View vWmtStrokeColor8;
    /**
     * Shadow section: three sliders for alpha, radius and offset, plus its own colour controls.
     */
    public final ConstraintLayout layoutWmtShadow;
    /**
     * Separate from sbWmtTextAlpha, so text and shadow can carry different transparency.
     */
    public final SeekBar sbWmtShadowAlpha;
    public final SeekBar sbWmtShadowRadius;
    public final SeekBar sbWmtShadowOffset;
    public final View vWmtShadowSelectedColor;
    public final ImageView ivWmtShadowCustomColor;
    /**
     * Eight shadow swatches, like every colour section.
     */
    public final View vWmtShadowColor1;
    public final View vWmtShadowColor2;
    public final View vWmtShadowColor3;
    public final View vWmtShadowColor4;
    public final View vWmtShadowColor5;
    public final View vWmtShadowColor6;
    public final View vWmtShadowColor7;
    public final View vWmtShadowColor8;
    /**
     * Background colour section: an alpha slider and the same set of colour controls.
     */
    public final ConstraintLayout layoutWmtBgColor;
    public final SeekBar sbWmtBgAlpha;
    public final View vWmtBgColorSelectedColor;
    public final ImageView ivWmtBgCustomColor;
    public final View vWmtBgColor1;
    public final View vWmtBgColor2;
    public final View vWmtBgColor3;
    public final View vWmtBgColor4;
    public final View vWmtBgColor5;
    public final View vWmtBgColor6;
    public final View vWmtBgColor7;
    public final View vWmtBgColor8;
    /**
     * The spacing section holds one slider, where ContentVwmTextBinding has separate
     * letter-spacing and line-spacing sliders.
     */
    public final ConstraintLayout layoutWmtSpacing;
    public final SeekBar sbWmtTextSpacing;

    private ContentIwmTextBinding(View root) {
        // The cast throws ClassCastException unless the layout's root is a CardView.
        this.root = (CardView) root;
        // findViewById returns null for an id the layout lacks, so a field can be null without any
        // error here.
        this.ivWmtDelete = root.findViewById(R.id.iv_wmt_delete);
        this.ivWmtConfirm = root.findViewById(R.id.iv_wmt_confirm);
        this.layoutWmtTabs = root.findViewById(R.id.layout_wmt_tabs);
        this.tvWmtTextColor = root.findViewById(R.id.tv_wmt_text_color);
        this.tvWmtTextSize = root.findViewById(R.id.tv_wmt_text_size);
        this.tvWmtTextStroke = root.findViewById(R.id.tv_wmt_text_stroke);
        this.tvWmtTextShadow = root.findViewById(R.id.tv_wmt_text_shadow);
        this.tvWmtTextBgColor = root.findViewById(R.id.tv_wmt_text_bg_color);
        this.tvWmtTextSpacing = root.findViewById(R.id.tv_wmt_text_spacing);
        this.layoutWmtTextColor = root.findViewById(R.id.layout_wmt_text_color);
        this.sbWmtTextAlpha = root.findViewById(R.id.sb_wmt_text_alpha);
        this.vWmtSelectedColor = root.findViewById(R.id.v_wmt_selected_color);
        this.ivWmtCustomColor = root.findViewById(R.id.iv_wmt_custom_color);
        this.vWmtColor1 = root.findViewById(R.id.v_wmt_color1);
        this.vWmtColor2 = root.findViewById(R.id.v_wmt_color2);
        this.vWmtColor3 = root.findViewById(R.id.v_wmt_color3);
        this.vWmtColor4 = root.findViewById(R.id.v_wmt_color4);
        this.vWmtColor5 = root.findViewById(R.id.v_wmt_color5);
        this.vWmtColor6 = root.findViewById(R.id.v_wmt_color6);
        this.vWmtColor7 = root.findViewById(R.id.v_wmt_color7);
        this.vWmtColor8 = root.findViewById(R.id.v_wmt_color8);
        this.layoutWmtSize = root.findViewById(R.id.layout_wmt_size);
        this.sbWmtTextSize = root.findViewById(R.id.sb_wmt_text_size);
        this.layoutWmtStroke = root.findViewById(R.id.layout_wmt_stroke);
        this.vWmtStrokeSelectedColor = root.findViewById(R.id.v_wmt_stroke_selected_color);
        this.ivWmtStrokeCustomColor = root.findViewById(R.id.iv_wmt_stroke_custom_color);
        this.vWmtStrokeColor1 = root.findViewById(R.id.v_wmt_stroke_color1);
        this.vWmtStrokeColor2 = root.findViewById(R.id.v_wmt_stroke_color2);
        this.vWmtStrokeColor3 = root.findViewById(R.id.v_wmt_stroke_color3);
        this.vWmtStrokeColor4 = root.findViewById(R.id.v_wmt_stroke_color4);
        this.vWmtStrokeColor5 = root.findViewById(R.id.v_wmt_stroke_color5);
        this.vWmtStrokeColor6 = root.findViewById(R.id.v_wmt_stroke_color6);
        this.vWmtStrokeColor7 = root.findViewById(R.id.v_wmt_stroke_color7);
        this.vWmtStrokeColor8 = root.findViewById(R.id.v_wmt_stroke_color8);
        this.layoutWmtShadow = root.findViewById(R.id.layout_wmt_shadow);
        this.sbWmtShadowAlpha = root.findViewById(R.id.sb_wmt_shadow_alpha);
        this.sbWmtShadowRadius = root.findViewById(R.id.sb_wmt_shadow_radius);
        this.sbWmtShadowOffset = root.findViewById(R.id.sb_wmt_shadow_offset);
        this.vWmtShadowSelectedColor = root.findViewById(R.id.v_wmt_shadow_selected_color);
        this.ivWmtShadowCustomColor = root.findViewById(R.id.iv_wmt_shadow_custom_color);
        this.vWmtShadowColor1 = root.findViewById(R.id.v_wmt_shadow_color1);
        this.vWmtShadowColor2 = root.findViewById(R.id.v_wmt_shadow_color2);
        this.vWmtShadowColor3 = root.findViewById(R.id.v_wmt_shadow_color3);
        this.vWmtShadowColor4 = root.findViewById(R.id.v_wmt_shadow_color4);
        this.vWmtShadowColor5 = root.findViewById(R.id.v_wmt_shadow_color5);
        this.vWmtShadowColor6 = root.findViewById(R.id.v_wmt_shadow_color6);
        this.vWmtShadowColor7 = root.findViewById(R.id.v_wmt_shadow_color7);
        this.vWmtShadowColor8 = root.findViewById(R.id.v_wmt_shadow_color8);
        this.layoutWmtBgColor = root.findViewById(R.id.layout_wmt_bg_color);
        this.sbWmtBgAlpha = root.findViewById(R.id.sb_wmt_bg_alpha);
        this.vWmtBgColorSelectedColor = root.findViewById(R.id.v_wmt_bg_color_selected_color);
        this.ivWmtBgCustomColor = root.findViewById(R.id.iv_wmt_bg_custom_color);
        this.vWmtBgColor1 = root.findViewById(R.id.v_wmt_bg_color1);
        this.vWmtBgColor2 = root.findViewById(R.id.v_wmt_bg_color2);
        this.vWmtBgColor3 = root.findViewById(R.id.v_wmt_bg_color3);
        this.vWmtBgColor4 = root.findViewById(R.id.v_wmt_bg_color4);
        this.vWmtBgColor5 = root.findViewById(R.id.v_wmt_bg_color5);
        this.vWmtBgColor6 = root.findViewById(R.id.v_wmt_bg_color6);
        this.vWmtBgColor7 = root.findViewById(R.id.v_wmt_bg_color7);
        this.vWmtBgColor8 = root.findViewById(R.id.v_wmt_bg_color8);
        this.layoutWmtSpacing = root.findViewById(R.id.layout_wmt_spacing);
        this.sbWmtTextSpacing = root.findViewById(R.id.sb_wmt_text_spacing);
    }

    /**
     * bind wraps a view that is already inflated, such as one included in a larger layout. Beyond
     * the cast and the lookups, it does not check which layout the view came from.
     */
    public static ContentIwmTextBinding bind(View root) {
        return new ContentIwmTextBinding(root);
    }

    public static ContentIwmTextBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout_ attributes are not applied and the caller
        // must attach root to a container.
        return new ContentIwmTextBinding(inflater.inflate(R.layout.content_iwm_text, null, false));
    }
}
