/*
 * Gives typed access to the views of the activity_video_speed layout: a surface, a playback seek
 * bar, a rewind icon, a speed label, a SpeedSeekBar and a forward button. inflate hands the new
 * detached tree to the private constructor, which resolves each field once by id.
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
import com.zenratix.dashen.widget.SpeedSeekBar;

/** View binding of res/layout/activity_video_speed.xml. */
public final class ActivityVideoSpeedBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    public final SeekBar seekBar;
    public final ImageView btnRewind;
    public final TextView speedLabel;
    /**
     * This custom speed bar is separate from seekBar. Each is found by its own id, so neither
     * field can be mistaken for the other.
     */
    public final SpeedSeekBar speedSeekBar;
    public final TextView btnForward;

    private ActivityVideoSpeedBinding(View view) {
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        seekBar = root.findViewById(R.id.seek_bar);
        btnRewind = root.findViewById(R.id.btn_rewind);
        speedLabel = root.findViewById(R.id.speed_label);
        speedSeekBar = root.findViewById(R.id.speed_seek_bar);
        btnForward = root.findViewById(R.id.btn_forward);
    }

    public static ActivityVideoSpeedBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so root is returned unattached.
        return new ActivityVideoSpeedBinding(inflater.inflate(R.layout.activity_video_speed, null, false));
    }
}
