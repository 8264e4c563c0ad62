/*
 * Collects the image-erase screen's views into final fields, each looked up once by id, so the
 * activity can drive the editor, brush controls, undo history and save action without repeated
 * lookups. bind wraps an inflated view; inflate creates the layout with no parent and then does
 * the same lookups.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.ImageEraseEditor;

/** Binds res/layout/activity_image_erase.xml. */
public final class ActivityImageEraseBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final ImageEraseEditor imageEraseEditor;
    public final ImageView ivUndo;
    public final ImageView ivRedo;
    public final ImageView ivClear;
    public final ImageView ivCompare;
    public final TextView tvPaintSize;
    public final SeekBar sbPaintSize;
    public final TextView tvCircleEraseHint;
    public final ImageView ivPaintErase;
    public final ImageView ivCircleErase;
    public final ImageView ivPreview;
    public final TextView tvPreview;
    public final View vBottomDivide;
    public final TextView tvIeSave;

    private ActivityImageEraseBinding(View root) {
        // The root must be a LinearLayout, or this cast throws ClassCastException.
        this.root = (LinearLayout) root;
        // The toolbar is an include with its own binding, built from the view under the toolbar
        // id.
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        // The generic findViewById is cast on assignment, so the layout must declare this view as
        // ImageEraseEditor or a subclass, else this line throws.
        this.imageEraseEditor = root.findViewById(R.id.image_erase_editor);
        this.ivUndo = root.findViewById(R.id.iv_undo);
        this.ivRedo = root.findViewById(R.id.iv_redo);
        this.ivClear = root.findViewById(R.id.iv_clear);
        this.ivCompare = root.findViewById(R.id.iv_compare);
        this.tvPaintSize = root.findViewById(R.id.tv_paint_size);
        // The seek bar and its size label are separate fields; nothing here keeps them in step, so
        // the activity has to update the label itself.
        this.sbPaintSize = root.findViewById(R.id.sb_paint_size);
        this.tvCircleEraseHint = root.findViewById(R.id.tv_circle_erase_hint);
        this.ivPaintErase = root.findViewById(R.id.iv_paint_erase);
        this.ivCircleErase = root.findViewById(R.id.iv_circle_erase);
        this.ivPreview = root.findViewById(R.id.iv_preview);
        this.tvPreview = root.findViewById(R.id.tv_preview);
        this.vBottomDivide = root.findViewById(R.id.v_bottom_divide);
        // An id missing from the layout leaves its field null rather than failing here.
        this.tvIeSave = root.findViewById(R.id.tv_ie_save);
    }

    public static ActivityImageEraseBinding bind(View root) {
        return new ActivityImageEraseBinding(root);
    }

    public static ActivityImageEraseBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent: the root's layout_ attributes apply only once the activity
        // attaches it.
        return new ActivityImageEraseBinding(inflater.inflate(R.layout.activity_image_erase, null, false));
    }
}
