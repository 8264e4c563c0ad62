package dssy;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

/** The daily limit's tip was read: the tip closes and the save stays refused. */
public final class MediaPreviewQuotaDialogListener implements DialogCallback {
    public final MediaPreviewActivity activity;

    public MediaPreviewQuotaDialogListener(MediaPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
    }
}
