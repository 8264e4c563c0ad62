/*
 * Gives typed access to the views of the activity_video_erase layout: a video surface with a
 * VideoEraseEditor, a play icon, a CustomHorizontalScrollView holding a LinearLayout of frames,
 * and a confirm button. inflate builds the tree and the private constructor resolves each field
 * once.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.CustomHorizontalScrollView;
import com.zenratix.dashen.widget.VideoEraseEditor;

/** View binding of res/layout/activity_video_erase.xml. */
public final class ActivityVideoEraseBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    public final VideoEraseEditor eraseBoxView;
    public final ImageView ivPlay;
    /**
     * The scroll view and the frame row are looked up by separate ids. Whether the row sits inside
     * the scroll view is decided only by the layout, not checked here.
     */
    public final CustomHorizontalScrollView frameScrollView;
    public final LinearLayout llFrames;
    public final TextView btnConfirm;

    private ActivityVideoEraseBinding(View view) {
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        eraseBoxView = root.findViewById(R.id.erase_box_view);
        ivPlay = root.findViewById(R.id.iv_play);
        frameScrollView = root.findViewById(R.id.frame_scroll_view);
        llFrames = root.findViewById(R.id.ll_frames);
        btnConfirm = root.findViewById(R.id.btn_confirm);
    }

    public static ActivityVideoEraseBinding inflate(LayoutInflater inflater) {
        // This is the only way to create the binding, and it always inflates a new tree.
        return new ActivityVideoEraseBinding(inflater.inflate(R.layout.activity_video_erase, null, false));
    }
}
