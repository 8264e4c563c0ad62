/*
 * Gives typed access to the views of the activity_video_watermark layout, whose root is a
 * ConstraintLayout. Beside direct views such as the export label, surface, WatermarkEditor, text
 * input and three option rows, it wraps three included content layouts in their own bindings.
 * inflate builds the tree and the private constructor resolves everything once, nested bindings
 * included.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.WatermarkEditor;

/** View binding of res/layout/activity_video_watermark.xml. */
public final class ActivityVideoWatermarkBinding {
    public final ConstraintLayout root;
    public final LayoutToolbarBinding toolbar;
    public final TextView tvVwmExport;
    public final SurfaceView svVwmVideo;
    public final WatermarkEditor weVwmEditor;
    public final LinearLayout llVwmTextInput;
    public final EditText edtVwmText;
    public final ImageView ivVwmClear;
    public final ImageView ivVwmKeyboard;
    public final LinearLayout llVwmPath;
    public final LinearLayout llVwmAddImage;
    public final LinearLayout llVwmText;
    public final ContentVwmPathBinding contentVwmPath;
    public final ContentVwmImageBinding contentVwmImage;
    public final ContentVwmTextBinding contentVwmText;

    private ActivityVideoWatermarkBinding(View view) {
        // Unlike the other bindings in this package, the root here is cast to ConstraintLayout. A
        // LinearLayout root would throw ClassCastException.
        root = (ConstraintLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        tvVwmExport = root.findViewById(R.id.tv_vwm_export);
        svVwmVideo = root.findViewById(R.id.sv_vwm_video);
        weVwmEditor = root.findViewById(R.id.we_vwm_editor);
        llVwmTextInput = root.findViewById(R.id.ll_vwm_text_input);
        // The text field and its clear and keyboard icons are found across the whole tree, not
        // inside llVwmTextInput, so they are resolved even if the layout moves them.
        edtVwmText = root.findViewById(R.id.edt_vwm_text);
        ivVwmClear = root.findViewById(R.id.iv_vwm_clear);
        ivVwmKeyboard = root.findViewById(R.id.iv_vwm_keyboard);
        llVwmPath = root.findViewById(R.id.ll_vwm_path);
        llVwmAddImage = root.findViewById(R.id.ll_vwm_add_image);
        llVwmText = root.findViewById(R.id.ll_vwm_text);
        // Each content section is found by its id and then bound by its own binding class, so
        // fields inside that section are reached through contentVwmPath and not through this
        // class.
        contentVwmPath = ContentVwmPathBinding.bind(root.findViewById(R.id.content_vwm_path));
        contentVwmImage = ContentVwmImageBinding.bind(root.findViewById(R.id.content_vwm_image));
        contentVwmText = ContentVwmTextBinding.bind(root.findViewById(R.id.content_vwm_text));
    }

    public static ActivityVideoWatermarkBinding inflate(LayoutInflater inflater) {
        // This is the only entry point. The nested bindings are created along with it, so they are
        // not built separately.
        return new ActivityVideoWatermarkBinding(inflater.inflate(R.layout.activity_video_watermark, null, false));
    }
}
