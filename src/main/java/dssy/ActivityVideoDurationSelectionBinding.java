/*
 * Gives typed access to the views of the activity_video_duration_selection layout: a video
 * surface, start, duration and end labels, a DurationSelectionView, an operation name and hint,
 * and a confirm button. inflate is the only entry. It hands the detached tree to the private
 * constructor, which resolves each field once by id.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;
import com.zenratix.dashen.widget.DurationSelectionView;

/** View binding of res/layout/activity_video_duration_selection.xml. */
public final class ActivityVideoDurationSelectionBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final SurfaceView surfaceView;
    /**
     * The three time labels are independent fields, and the binding does not keep them consistent.
     * Whatever updates the selection must set all three.
     */
    public final TextView tvStartTime;
    public final TextView tvDuration;
    public final TextView tvEndTime;
    /**
     * This is a custom widget type. If the layout declares a different class under this id, the
     * assignment throws ClassCastException.
     */
    public final DurationSelectionView durationSelectView;
    public final TextView tvOperateName;
    public final TextView tvOperateHint;
    public final TextView btnConfirm;

    private ActivityVideoDurationSelectionBinding(View view) {
        root = (LinearLayout) view;
        toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        surfaceView = root.findViewById(R.id.surface_view);
        tvStartTime = root.findViewById(R.id.tv_start_time);
        tvDuration = root.findViewById(R.id.tv_duration);
        tvEndTime = root.findViewById(R.id.tv_end_time);
        durationSelectView = root.findViewById(R.id.duration_select_view);
        tvOperateName = root.findViewById(R.id.tv_operate_name);
        tvOperateHint = root.findViewById(R.id.tv_operate_hint);
        btnConfirm = root.findViewById(R.id.btn_confirm);
    }

    public static ActivityVideoDurationSelectionBinding inflate(LayoutInflater inflater) {
        // Returns a detached tree, because no parent container is given.
        return new ActivityVideoDurationSelectionBinding(inflater.inflate(R.layout.activity_video_duration_selection, null, false));
    }
}
