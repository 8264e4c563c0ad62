package dssy;

import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity;

/** The range picker's listener: DurationSelectionView seeks and shows times through its screen. */
public final class VideoDurationSelectListener implements DurationSelectionListener {
    public final VideoDurationSelectionActivity activity;

    public VideoDurationSelectListener(VideoDurationSelectionActivity activity) {
        this.activity = activity;
    }
}
