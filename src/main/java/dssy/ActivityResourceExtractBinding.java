/*
 * Collects the resource-extract screen's views into final fields, each found once by id: the
 * source input with its paste, clear and extract buttons, a row of four result tabs, the pager
 * they sit over, and an error view. bind wraps an inflated view; inflate creates the layout
 * without a parent and then does the same lookups.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;
import com.zenratix.dashen.R;

/** Binds res/layout/activity_resource_extract.xml. */
public final class ActivityResourceExtractBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final EditText edtSource;
    public final Button btnPaste;
    public final Button btnClear;
    public final Button btnExtract;
    /**
     * The tab row is kept as a field of its own, apart from the four tab labels inside it, so the
     * activity can show or hide the row as a whole.
     */
    public final LinearLayout layoutTabs;
    public final TextView tvReResultTabVideo;
    public final TextView tvReResultTabImage;
    public final TextView tvReResultTabAudio;
    public final TextView tvReResultTabText;
    public final ViewPager2 viewPager;
    /**
     * Typed as TextView despite its name, so the layout's layout_error must be a TextView or a
     * subclass, or the assignment throws.
     */
    public final TextView layoutError;

    private ActivityResourceExtractBinding(View root) {
        // The cast expects a LinearLayout root; another root type throws ClassCastException.
        this.root = (LinearLayout) root;
        // The toolbar is an include with its own binding, built from the view under its id.
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.edtSource = root.findViewById(R.id.edt_source);
        this.btnPaste = root.findViewById(R.id.btn_paste);
        this.btnClear = root.findViewById(R.id.btn_clear);
        this.btnExtract = root.findViewById(R.id.btn_extract);
        this.layoutTabs = root.findViewById(R.id.layout_tabs);
        this.tvReResultTabVideo = root.findViewById(R.id.tv_re_result_tab_video);
        this.tvReResultTabImage = root.findViewById(R.id.tv_re_result_tab_image);
        this.tvReResultTabAudio = root.findViewById(R.id.tv_re_result_tab_audio);
        this.tvReResultTabText = root.findViewById(R.id.tv_re_result_tab_text);
        this.viewPager = root.findViewById(R.id.view_pager);
        this.layoutError = root.findViewById(R.id.layout_error);
    }

    public static ActivityResourceExtractBinding bind(View root) {
        return new ActivityResourceExtractBinding(root);
    }

    public static ActivityResourceExtractBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent; the root's layout_ attributes apply only once the activity
        // attaches it.
        return new ActivityResourceExtractBinding(inflater.inflate(R.layout.activity_resource_extract, null, false));
    }
}
