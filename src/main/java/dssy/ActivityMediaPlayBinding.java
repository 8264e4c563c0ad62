/*
 * Holds the media play screen's views, found once by id: the surface the video draws on, a loading
 * spinner, the seek bar, play button and the two time labels. Only inflate is offered, so the
 * binding always owns a freshly built layout.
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
import com.zenratix.dashen.widget.RotateImageView;

/** View binding of res/layout/activity_media_play.xml. */
public final class ActivityMediaPlayBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    /**
     * Assigning to RotateImageView casts the found view, so the layout must declare that class or
     * a subclass.
     */
    public final RotateImageView ivLoading;
    public final SeekBar sbProgress;
    public final ImageView ivPlay;
    public final TextView tvCurrentTime;
    public final TextView tvTotalTime;

    private ActivityMediaPlayBinding(View view) {
        // The cast expects a LinearLayout root; another root type throws.
        root = (LinearLayout) view;
        // Lookups go through the cast root, the same view as the one passed in.
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        ivLoading = root.findViewById(R.id.iv_loading);
        sbProgress = root.findViewById(R.id.sb_progress);
        ivPlay = root.findViewById(R.id.iv_play);
        tvCurrentTime = root.findViewById(R.id.tv_current_time);
        tvTotalTime = root.findViewById(R.id.tv_total_time);
    }

    public static ActivityMediaPlayBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent; the activity attaches the root itself.
        return new ActivityMediaPlayBinding(inflater.inflate(R.layout.activity_media_play, null, false));
    }
}
