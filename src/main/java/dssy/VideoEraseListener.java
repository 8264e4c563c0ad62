package dssy;

import com.zenratix.dashen.ui.activity.VideoEraseActivity;

/** The frame strip's listener: CustomHorizontalScrollView resumes its screen's playback. */
public final class VideoEraseListener implements OnUserCancelTouchListener {
    public final VideoEraseActivity activity;

    public VideoEraseListener(VideoEraseActivity activity) {
        this.activity = activity;
    }
}
