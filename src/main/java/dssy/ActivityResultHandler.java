package dssy;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * The result of the screen a video tool opened (its preview): saved (RESULT_OK) closes the tool,
 * back (RESULT_CANCELED) leaves it paused. Selectors: 21 VideoDimensionCrop, 22
 * VideoDurationSelection, 23 VideoErase, 24 VideoMirror, 25 VideoReverse, 26 VideoSpeed.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final PlayerHost host;
    public final int selector;

    public ActivityResultHandler(PlayerHost host, int selector) {
        this.host = host;
        this.selector = selector;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        switch (selector) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ((Activity) host).finish();
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    MediaPlayService service = host.getMediaPlayService();
                    if (service.isPlaying()) {
                        service.pause();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("selector " + selector);
        }
    }
}
