/*
 * Holds the media preview layout's views, found once by id after inflating; the toolbar comes from
 * its own binding over the included layout.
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

/** View binding of res/layout/activity_media_preview.xml. */
public final class MediaPreviewBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    public final ImageView ivImage;
    public final SeekBar seekBar;
    public final ImageView ivPlayPause;
    public final TextView tvCurrentTime;
    public final TextView tvTotalTime;
    public final TextView tvSave;
    public final TextView btnClose;

    private MediaPreviewBinding(View view) {
        // The layout's root must be a LinearLayout, or this cast fails.
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        // findViewById yields null for an id absent from the layout, and the field then stays
        // null.
        surfaceView = root.findViewById(R.id.surface_view);
        ivImage = root.findViewById(R.id.iv_image);
        seekBar = root.findViewById(R.id.seek_bar);
        ivPlayPause = root.findViewById(R.id.iv_play_pause);
        tvCurrentTime = root.findViewById(R.id.tv_current_time);
        tvTotalTime = root.findViewById(R.id.tv_total_time);
        tvSave = root.findViewById(R.id.tv_save);
        btnClose = root.findViewById(R.id.btn_close);
    }

    public static MediaPreviewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached; the caller sets root as the content view.
        return new MediaPreviewBinding(inflater.inflate(R.layout.activity_media_preview, null, false));
    }
}
