/*
 * Routes back presses on the media preview to its exit confirmation, passing false to confirmExit.
 */
package dssy;

import androidx.activity.OnBackPressedCallback;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

/** Back on MediaPreviewActivity asks before leaving an unsaved result. */
public final class MediaPreviewBackCallback extends OnBackPressedCallback {
    public final MediaPreviewActivity activity;

    public MediaPreviewBackCallback(MediaPreviewActivity activity) {
        // Enabled at once, so it handles back as soon as it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.confirmExit(false);
    }
}
