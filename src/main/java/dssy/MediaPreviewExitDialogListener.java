package dssy;

import android.app.Activity;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

/** Leaving MediaPreview unsaved was confirmed: close it, and the tool too when finishWithOk. */
public final class MediaPreviewExitDialogListener implements DialogCallback {
    public final boolean finishWithOk;
    public final MediaPreviewActivity activity;

    public MediaPreviewExitDialogListener(boolean finishWithOk, MediaPreviewActivity activity) {
        this.finishWithOk = finishWithOk;
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (finishWithOk) {
            activity.setResult(Activity.RESULT_OK);
        }
        activity.finish();
    }
}
