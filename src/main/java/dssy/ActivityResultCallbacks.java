/*
 * Passes the result of a screen that ModifyMD5Activity launched back to that activity and its
 * media play service.
 */
package dssy;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.zenratix.dashen.ui.activity.ModifyMD5Activity;

/** 19: MediaPreview's answer to ModifyMD5Activity: a finished preview closes the tool, else playback pauses. */
public final class ActivityResultCallbacks implements ActivityResultCallback<ActivityResult> {
    public final ModifyMD5Activity activity;
    public final int which;

    public ActivityResultCallbacks(ModifyMD5Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Any code other than RESULT_OK, cancel included, takes the else branch; pause is called
        // only while the service reports playing, so a player already paused is left alone.
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.finish();
        } else if (activity.getMediaPlayService().isPlaying()) {
            activity.getMediaPlayService().pause();
        }
    }
}
