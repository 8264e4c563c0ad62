/*
 * Gives typed access to the views of the activity_video_compress layout: a video surface, a
 * progress bar, a play icon, three level labels and a compress button. This binding has no
 * bind(View), so inflate is its only way in, and it passes the new tree straight to the
 * constructor.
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

/** View binding of res/layout/activity_video_compress.xml. */
public final class ActivityVideoCompressBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView svVideo;
    public final SeekBar sbProgress;
    public final ImageView ivPlay;
    public final TextView tvLevelLow;
    public final TextView tvLevelMedium;
    public final TextView tvLevelHigh;
    public final TextView btnCompress;

    private ActivityVideoCompressBinding(View view) {
        root = (LinearLayout) view;
        // Lookups go through root, which is the same object as view after the cast. A root that is
        // not a LinearLayout therefore fails before any field is set.
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        svVideo = root.findViewById(R.id.sv_video);
        sbProgress = root.findViewById(R.id.sb_progress);
        ivPlay = root.findViewById(R.id.iv_play);
        tvLevelLow = root.findViewById(R.id.tv_level_low);
        tvLevelMedium = root.findViewById(R.id.tv_level_medium);
        tvLevelHigh = root.findViewById(R.id.tv_level_high);
        btnCompress = root.findViewById(R.id.btn_compress);
    }

    public static ActivityVideoCompressBinding inflate(LayoutInflater inflater) {
        // An already inflated view cannot be wrapped here, because no public method accepts one.
        return new ActivityVideoCompressBinding(inflater.inflate(R.layout.activity_video_compress, null, false));
    }
}
