/*
 * Holds the views of a text style panel: cancel and confirm buttons, six tab labels, and six
 * section containers with their controls for colour, size, stroke, shadow, background colour and
 * spacing. All fields are filled once in the constructor by id lookup from the CardView root. The
 * binding wires no listeners and decides nothing about which section is shown.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.zenratix.dashen.R;

/** View binding of res/layout/content_vwm_text.xml, the text panel of VideoWatermarkActivity. */
public final class ContentVwmTextBinding {
    public final CardView root;
    /**
     * Cancel takes the place of the delete button in ContentIwmTextBinding.
     */
    public final ImageView ivWmtCancel;
    public final ImageView ivWmtConfirm;
    /**
     * Six tab labels, declared in the same order as the six cl section containers below.
     */
    public final TextView tvWmtTextColor;
    public final TextView tvWmtTextSize;
    public final TextView tvWmtTextStroke;
    public final TextView tvWmtTextShadow;
    public final TextView tvWmtTextBgColor;
    public final TextView tvWmtTextSpacing;
    /**
     * The sections are typed as plain View, not ConstraintLayout as in ContentIwmTextBinding, so
     * callers get only the View API, such as visibility, without a cast.
     */
    public final View clWmtTextColor;
    public final View clWmtTextSize;
    public final View clWmtTextStroke;
    public final View clWmtTextShadow;
    public final View clWmtTextBgColor;
    public final View clWmtTextSpacing;
    /**
     * Text colour section: an alpha slider, a picker button, eight swatches and the
     * selected-colour view.
     */
    public final SeekBar sbWmtColorAlpha;
    /**
     * Each colour section (colour, stroke, shadow and background) has its own picker button.
     */
    public final ImageView ivWmtColorPicker;
    /**
     * The swatches are eight separate fields per section, so handling them together means naming
     * each one.
     */
    public final View vWmtColor1;
    public final View vWmtColor2;
    public final View vWmtColor3;
    public final View vWmtColor4;
    public final View vWmtColor5;
    public final View vWmtColor6;
    public final View vWmtColor7;
    public final View vWmtColor8;
    public final View vWmtSelectedColor;
    /**
     * The stroke section has a width slider where the other colour sections have an alpha slider.
     */
    public final SeekBar sbWmtStrokeWidth;
    public final ImageView ivWmtStrokePicker;
    public final View vWmtStrokeColor1;
    public final View vWmtStrokeColor2;
    public final View vWmtStrokeColor3;
    public final View vWmtStrokeColor4;
    public final View vWmtStrokeColor5;
    public final View vWmtStrokeColor6;
    public final View vWmtStrokeColor7;
    public final View vWmtStrokeColor8;
    public final View vWmtStrokeSelectedColor;
    /**
     * This shadow section has only an alpha slider; ContentIwmTextBinding also has radius and
     * offset sliders.
     */
    public final SeekBar sbWmtShadowAlpha;
    public final ImageView ivWmtShadowPicker;
    public final View vWmtShadowColor1;
    public final View vWmtShadowColor2;
    public final View vWmtShadowColor3;
    public final View vWmtShadowColor4;
    public final View vWmtShadowColor5;
    public final View vWmtShadowColor6;
    public final View vWmtShadowColor7;
    public final View vWmtShadowColor8;
    public final View vWmtShadowSelectedColor;
    /**
     * Background colour section: an alpha slider, a picker, eight swatches and the selected-colour
     * view.
     */
    public final SeekBar sbWmtBgColorAlpha;
    public final ImageView ivWmtBgColorPicker;
    public final View vWmtBgColor1;
    public final View vWmtBgColor2;
    public final View vWmtBgColor3;
    public final View vWmtBgColor4;
    public final View vWmtBgColor5;
    public final View vWmtBgColor6;
    public final View vWmtBgColor7;
    public final View vWmtBgColor8;
    public final View vWmtBgColorSelectedColor;
    /**
     * Size and the two spacing sliders close the field list. Letter and line spacing are separate
     * here, where ContentIwmTextBinding has a single spacing slider.
     */
    public final SeekBar sbWmtSize;
    public final SeekBar sbWmtSpacingLetter;
    public final SeekBar sbWmtSpacingLine;

    private ContentVwmTextBinding(View view) {
        // The cast throws ClassCastException unless the inflated or bound view is a CardView.
        root = (CardView) view;
        // Every lookup runs on the cast root. An id missing from the layout gives a null field
        // rather than an error.
        ivWmtCancel = root.findViewById(R.id.iv_wmt_cancel);
        ivWmtConfirm = root.findViewById(R.id.iv_wmt_confirm);
        tvWmtTextColor = root.findViewById(R.id.tv_wmt_text_color);
        tvWmtTextSize = root.findViewById(R.id.tv_wmt_text_size);
        tvWmtTextStroke = root.findViewById(R.id.tv_wmt_text_stroke);
        tvWmtTextShadow = root.findViewById(R.id.tv_wmt_text_shadow);
        tvWmtTextBgColor = root.findViewById(R.id.tv_wmt_text_bg_color);
        tvWmtTextSpacing = root.findViewById(R.id.tv_wmt_text_spacing);
        // Containers are looked up by cl_ ids and tabs by tv_ ids; the binding itself does not
        // link a tab to its container.
        clWmtTextColor = root.findViewById(R.id.cl_wmt_text_color);
        clWmtTextSize = root.findViewById(R.id.cl_wmt_text_size);
        clWmtTextStroke = root.findViewById(R.id.cl_wmt_text_stroke);
        clWmtTextShadow = root.findViewById(R.id.cl_wmt_text_shadow);
        clWmtTextBgColor = root.findViewById(R.id.cl_wmt_text_bg_color);
        clWmtTextSpacing = root.findViewById(R.id.cl_wmt_text_spacing);
        sbWmtColorAlpha = root.findViewById(R.id.sb_wmt_color_alpha);
        ivWmtColorPicker = root.findViewById(R.id.iv_wmt_color_picker);
        vWmtColor1 = root.findViewById(R.id.v_wmt_color1);
        vWmtColor2 = root.findViewById(R.id.v_wmt_color2);
        vWmtColor3 = root.findViewById(R.id.v_wmt_color3);
        vWmtColor4 = root.findViewById(R.id.v_wmt_color4);
        vWmtColor5 = root.findViewById(R.id.v_wmt_color5);
        vWmtColor6 = root.findViewById(R.id.v_wmt_color6);
        vWmtColor7 = root.findViewById(R.id.v_wmt_color7);
        vWmtColor8 = root.findViewById(R.id.v_wmt_color8);
        vWmtSelectedColor = root.findViewById(R.id.v_wmt_selected_color);
        sbWmtStrokeWidth = root.findViewById(R.id.sb_wmt_stroke_width);
        ivWmtStrokePicker = root.findViewById(R.id.iv_wmt_stroke_picker);
        vWmtStrokeColor1 = root.findViewById(R.id.v_wmt_stroke_color1);
        vWmtStrokeColor2 = root.findViewById(R.id.v_wmt_stroke_color2);
        vWmtStrokeColor3 = root.findViewById(R.id.v_wmt_stroke_color3);
        vWmtStrokeColor4 = root.findViewById(R.id.v_wmt_stroke_color4);
        vWmtStrokeColor5 = root.findViewById(R.id.v_wmt_stroke_color5);
        vWmtStrokeColor6 = root.findViewById(R.id.v_wmt_stroke_color6);
        vWmtStrokeColor7 = root.findViewById(R.id.v_wmt_stroke_color7);
        vWmtStrokeColor8 = root.findViewById(R.id.v_wmt_stroke_color8);
        vWmtStrokeSelectedColor = root.findViewById(R.id.v_wmt_stroke_selected_color);
        sbWmtShadowAlpha = root.findViewById(R.id.sb_wmt_shadow_alpha);
        ivWmtShadowPicker = root.findViewById(R.id.iv_wmt_shadow_picker);
        vWmtShadowColor1 = root.findViewById(R.id.v_wmt_shadow_color1);
        vWmtShadowColor2 = root.findViewById(R.id.v_wmt_shadow_color2);
        vWmtShadowColor3 = root.findViewById(R.id.v_wmt_shadow_color3);
        vWmtShadowColor4 = root.findViewById(R.id.v_wmt_shadow_color4);
        vWmtShadowColor5 = root.findViewById(R.id.v_wmt_shadow_color5);
        vWmtShadowColor6 = root.findViewById(R.id.v_wmt_shadow_color6);
        vWmtShadowColor7 = root.findViewById(R.id.v_wmt_shadow_color7);
        vWmtShadowColor8 = root.findViewById(R.id.v_wmt_shadow_color8);
        vWmtShadowSelectedColor = root.findViewById(R.id.v_wmt_shadow_selected_color);
        sbWmtBgColorAlpha = root.findViewById(R.id.sb_wmt_bg_color_alpha);
        ivWmtBgColorPicker = root.findViewById(R.id.iv_wmt_bg_color_picker);
        vWmtBgColor1 = root.findViewById(R.id.v_wmt_bg_color1);
        vWmtBgColor2 = root.findViewById(R.id.v_wmt_bg_color2);
        vWmtBgColor3 = root.findViewById(R.id.v_wmt_bg_color3);
        vWmtBgColor4 = root.findViewById(R.id.v_wmt_bg_color4);
        vWmtBgColor5 = root.findViewById(R.id.v_wmt_bg_color5);
        vWmtBgColor6 = root.findViewById(R.id.v_wmt_bg_color6);
        vWmtBgColor7 = root.findViewById(R.id.v_wmt_bg_color7);
        vWmtBgColor8 = root.findViewById(R.id.v_wmt_bg_color8);
        vWmtBgColorSelectedColor = root.findViewById(R.id.v_wmt_bg_color_selected_color);
        sbWmtSize = root.findViewById(R.id.sb_wmt_size);
        sbWmtSpacingLetter = root.findViewById(R.id.sb_wmt_spacing_letter);
        sbWmtSpacingLine = root.findViewById(R.id.sb_wmt_spacing_line);
    }

    public static ContentVwmTextBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the root's layout_ attributes unapplied; the caller attaches root
        // where it belongs.
        return new ContentVwmTextBinding(inflater.inflate(R.layout.content_vwm_text, null, false));
    }

    public static ContentVwmTextBinding bind(View view) {
        // bind expects a view already inflated from content_vwm_text, for example one included in
        // another layout.
        return new ContentVwmTextBinding(view);
    }
}
