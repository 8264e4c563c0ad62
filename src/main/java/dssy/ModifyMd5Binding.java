/*
 * Inflates the MD5 screen's layout and looks up each view once. The activity and its tasks then
 * reach the player surface, seek bar, MD5 labels and buttons through final fields, and the toolbar
 * gets its own binding.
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

/** View binding of res/layout/activity_modify_md5.xml. */
public final class ModifyMd5Binding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    public final SeekBar seekBar;
    public final ImageView ivPlayPause;
    public final TextView tvOriginalPrice;
    public final TextView tvNewMd5;
    public final TextView btnUploadVideo;
    public final TextView btnUploadAlbum;
    public final TextView btnClose;

    private ModifyMd5Binding(View view) {
        // The layout's root must be a LinearLayout, or this cast throws.
        root = (LinearLayout) view;
        // If an id is missing from the layout, findViewById gives null and the field stays null.
        // Nothing here checks for that.
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        seekBar = root.findViewById(R.id.seek_bar);
        ivPlayPause = root.findViewById(R.id.iv_play_pause);
        tvOriginalPrice = root.findViewById(R.id.tv_original_price);
        tvNewMd5 = root.findViewById(R.id.tv_new_md5);
        btnUploadVideo = root.findViewById(R.id.btn_upload_video);
        btnUploadAlbum = root.findViewById(R.id.btn_upload_album);
        btnClose = root.findViewById(R.id.btn_close);
    }

    public static ModifyMd5Binding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent and is not attached, so the unattached root is
        // returned for the caller to place.
        return new ModifyMd5Binding(inflater.inflate(R.layout.activity_modify_md5, null, false));
    }
}
