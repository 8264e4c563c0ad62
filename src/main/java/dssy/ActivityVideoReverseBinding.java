/*
 * Gives typed access to the views of the activity_video_reverse layout: a surface, a seek bar, a
 * rewind icon, three tab labels and a forward button. inflate builds the tree and the private
 * constructor resolves every field once.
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

/** View binding of res/layout/activity_video_reverse.xml. */
public final class ActivityVideoReverseBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    public final SeekBar seekBar;
    /**
     * This control is an ImageView, while its forward counterpart is a TextView.
     */
    public final ImageView btnRewind;
    public final TextView tab1;
    public final TextView tab2;
    public final TextView tab3;
    public final TextView btnForward;

    private ActivityVideoReverseBinding(View view) {
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        seekBar = root.findViewById(R.id.seek_bar);
        btnRewind = root.findViewById(R.id.btn_rewind);
        // There are three tabs here, against four in the mirror binding, so their layouts differ
        // and code for one cannot be reused unchanged for the other.
        tab1 = root.findViewById(R.id.tab1);
        tab2 = root.findViewById(R.id.tab2);
        tab3 = root.findViewById(R.id.tab3);
        btnForward = root.findViewById(R.id.btn_forward);
    }

    public static ActivityVideoReverseBinding inflate(LayoutInflater inflater) {
        // This is the only entry point, and it inflates a new tree with no parent.
        return new ActivityVideoReverseBinding(inflater.inflate(R.layout.activity_video_reverse, null, false));
    }
}
