package dssy;

import com.zenratix.dashen.ui.activity.VideoEraseActivity;

/** Erase boxes changed: confirm is offered while at least one box is marked. */
public final class VideoEraseBoxListener implements OnRectsChangedListener {
    public final VideoEraseActivity activity;

    public VideoEraseBoxListener(VideoEraseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRectsChanged() {
        activity.binding.btnConfirm.setEnabled(!activity.binding.eraseBoxView.rectList.isEmpty());
    }
}
