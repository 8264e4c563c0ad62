/*
 * Gives typed access to the views of the activity_video_dimension_crop layout: the video surface,
 * the DimensionCropEditor drawn over it, a seek bar, a play icon, a row of preset labels and a
 * confirm button. inflate alone builds the tree and passes it to the private constructor. Each
 * field is resolved once and stays fixed for the binding's lifetime.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.DimensionCropEditor;

/** View binding of res/layout/activity_video_dimension_crop.xml. */
public final class ActivityVideoDimensionCropBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    /**
     * The crop editor is found by its own id, separately from the surface. Which of the two is
     * stacked above the other is set only by the layout.
     */
    public final DimensionCropEditor cropEditor;
    public final SeekBar seekBar;
    public final ImageView ivPlay;
    public final TextView tvVdcCustom;
    public final TextView tvVdc11;
    public final TextView tvVdc34;
    public final TextView tvVdc43;
    public final TextView tvVdc916;
    public final TextView tvVdc169;
    public final TextView btnConfirm;

    private ActivityVideoDimensionCropBinding(View view) {
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        cropEditor = root.findViewById(R.id.crop_editor);
        seekBar = root.findViewById(R.id.seek_bar);
        ivPlay = root.findViewById(R.id.iv_play);
        // Each of the six preset labels is its own field with its own lookup, so adding a preset
        // means adding both a field and a lookup line here.
        tvVdcCustom = root.findViewById(R.id.tv_vdc_custom);
        tvVdc11 = root.findViewById(R.id.tv_vdc11);
        tvVdc34 = root.findViewById(R.id.tv_vdc34);
        tvVdc43 = root.findViewById(R.id.tv_vdc43);
        tvVdc916 = root.findViewById(R.id.tv_vdc916);
        tvVdc169 = root.findViewById(R.id.tv_vdc169);
        btnConfirm = root.findViewById(R.id.btn_confirm);
    }

    public static ActivityVideoDimensionCropBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches root, for example through
        // setContentView.
        return new ActivityVideoDimensionCropBinding(inflater.inflate(R.layout.activity_video_dimension_crop, null, false));
    }
}
