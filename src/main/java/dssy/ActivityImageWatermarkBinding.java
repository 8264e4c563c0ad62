/*
 * Collects the image-watermark screen's views into final fields, each found once by id, so the
 * activity can switch between its three tabbed panes and the text input without repeated lookups.
 * The panes are included layouts wrapped in their own bindings. bind wraps an inflated view;
 * inflate builds the layout first.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.WatermarkEditor;

/** Binds res/layout/activity_image_watermark.xml. */
public final class ActivityImageWatermarkBinding {
    public final ConstraintLayout root;
    public final LayoutToolbarBinding toolbar;
    public final TextView tvIwmExport;
    public final ImageView ivIwmPreview;
    public final WatermarkEditor watermarkEditor;
    public final TextView tvIwmPath;
    public final TextView tvIwmImage;
    public final TextView tvIwmText;
    public final ContentIwmPathBinding contentIwmPath;
    public final ContentIwmImageBinding contentIwmImage;
    public final ContentIwmTextBinding contentIwmText;
    public final LinearLayout layoutIwmTextInput;
    public final EditText edtIwmText;
    public final ImageView ivIwmTextClear;
    public final TextView tvIwmTextDone;

    private ActivityImageWatermarkBinding(View root) {
        // Unlike most screens here the root is a ConstraintLayout; a different top view in the
        // layout throws ClassCastException.
        this.root = (ConstraintLayout) root;
        // The toolbar is an include with its own binding.
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.tvIwmExport = root.findViewById(R.id.tv_iwm_export);
        this.ivIwmPreview = root.findViewById(R.id.iv_iwm_preview);
        // Assigning to a WatermarkEditor field casts the found view, so the layout must declare
        // that class or a subclass.
        this.watermarkEditor = root.findViewById(R.id.watermark_editor);
        this.tvIwmPath = root.findViewById(R.id.tv_iwm_path);
        this.tvIwmImage = root.findViewById(R.id.tv_iwm_image);
        this.tvIwmText = root.findViewById(R.id.tv_iwm_text);
        // Each content pane's binding is built from the view found under its include id, so that
        // id has to sit on the include for the pane's fields to resolve.
        this.contentIwmPath = ContentIwmPathBinding.bind(root.findViewById(R.id.content_iwm_path));
        this.contentIwmImage = ContentIwmImageBinding.bind(root.findViewById(R.id.content_iwm_image));
        this.contentIwmText = ContentIwmTextBinding.bind(root.findViewById(R.id.content_iwm_text));
        // The text input row, its field, clear icon and done label are plain views of this layout,
        // not part of any pane's binding.
        this.layoutIwmTextInput = root.findViewById(R.id.layout_iwm_text_input);
        this.edtIwmText = root.findViewById(R.id.edt_iwm_text);
        this.ivIwmTextClear = root.findViewById(R.id.iv_iwm_text_clear);
        this.tvIwmTextDone = root.findViewById(R.id.tv_iwm_text_done);
    }

    public static ActivityImageWatermarkBinding bind(View root) {
        return new ActivityImageWatermarkBinding(root);
    }

    public static ActivityImageWatermarkBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent; the activity attaches the root.
        return new ActivityImageWatermarkBinding(inflater.inflate(R.layout.activity_image_watermark, null, false));
    }
}
