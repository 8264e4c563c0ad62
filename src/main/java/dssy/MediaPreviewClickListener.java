/*
 * Dispatches the media preview's clicks by the which code given at construction, so one class
 * serves every button.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

/** MediaPreviewActivity's clicks: 0 back, 1 close (the tool too), 2 play/pause, 3 save to the gallery. */
public final class MediaPreviewClickListener implements View.OnClickListener {
    public final MediaPreviewActivity activity;
    public final int which;

    public MediaPreviewClickListener(MediaPreviewActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        switch (which) {
            case 0:
                activity.confirmExit(false);
                break;
            case 1:
                activity.confirmExit(true);
                break;
            case 2:
                // Plays or pauses according to the player's current state.
                MediaToolRunner.togglePlay(activity.getMediaPlayService());
                break;
            // Any code other than 0, 1 or 2 lands here, not just 3.
            default:
                activity.checkDailyLimit();
                break;
        }
    }
}
