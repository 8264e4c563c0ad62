package dssy;

import com.zenratix.dashen.ui.activity.VideoSpeedActivity;

/** The speed bar's listener: SpeedSeekBar shows and applies the rate through its screen. */
public final class SpeedRateSeekListener implements SpeedChangeListener {
    public final VideoSpeedActivity activity;

    public SpeedRateSeekListener(VideoSpeedActivity activity) {
        this.activity = activity;
    }
}
