/*
 * Routes the MD5 screen's clicks by the index fixed at construction. 0 closes the screen, 1 runs
 * the processing again, 2 opens the preview of the last output through the activity's launcher,
 * and any other index toggles playback.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.ModifyMD5Activity;

/**
 * ModifyMD5Activity's clicks: 0 close, 1 a new MD5 again, 2 the result to MediaPreview (to save),
 * 3 play/pause.
 */
public final class ModifyMd5ClickListener implements View.OnClickListener {
    public final ModifyMD5Activity activity;
    public final int which;

    public ModifyMd5ClickListener(ModifyMD5Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        switch (which) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.startProcessing();
                break;
            case 2:
                // Nothing is launched while mOutputFile is null, for example before ModifyMd5Task
                // has set it on the UI thread.
                if (activity.mOutputFile != null) {
                    activity.mPickLauncher.launch(MediaToolRunner.previewIntent(activity, activity.mOutputFile, "video"));
                }
                break;
            default:
                MediaToolRunner.togglePlay(activity.getMediaPlayService());
                break;
        }
    }
}
