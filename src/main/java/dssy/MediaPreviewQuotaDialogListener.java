package dssy;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;
import com.zenratix.dashen.ui.activity.VipActivity;

/** The daily limit's tip was confirmed: the VIP screen opens, where the limit can be lifted. */
public final class MediaPreviewQuotaDialogListener implements DialogCallback {
    public final MediaPreviewActivity activity;

    public MediaPreviewQuotaDialogListener(MediaPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        VipActivity.Companion.start(activity);
    }
}
