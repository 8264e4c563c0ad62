/*
 * Static helpers shared by the video tool screens: file paths for ffmpeg, play toggling, the
 * preview intent, and run. run's chain ends in one of three ways: finish opens the preview, cancel
 * only closes the dialog, and error closes it and shows a toast.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.entity.LocalMedia;
import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegProgress;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a video tool's ffmpeg command lines one after another (RxFFmpeg) under a loading dialog,
 * then opens the output in MediaPreviewActivity through the screen's launcher; a failure is told
 * in a toast.
 */
public final class MediaToolRunner {
    private MediaToolRunner() {
    }

    /** A new output file in the app's cache, e.g. DS-1700000000000.mp4. */
    public static File output(Context context, String extension) {
        // The external cache is null when shared storage is unavailable, so the internal cache is
        // used instead.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "DS-" + System.currentTimeMillis() + "." + extension);
    }

    /** The picked file's path, for ffmpeg. */
    public static String sourcePath(LocalMedia media) {
        // The real path is preferred when the picker gives one; otherwise its path is used as is.
        return media.getRealPath() != null ? media.getRealPath() : media.getPath();
    }

    public static void togglePlay(MediaPlayService player) {
        if (player.isPlaying()) {
            player.pause();
        } else {
            // start does nothing until the player is prepared, so an early tap has no effect.
            player.start();
        }
    }

    public static Intent previewIntent(Context context, File output, String mediaType) {
        return MediaPreviewActivity.companion.newIntent(context, output.getAbsolutePath(), mediaType);
    }

    /**
     * commands holds one argument array per ffmpeg run, in order; output should be the file the
     * commands write, since that is what gets previewed.
     */
    public static void run(AppCompatActivity activity, ActivityResultLauncher<Intent> launcher, File output,
                           String mediaType, String[]... commands) {
        // Cancelling the loading dialog stops ffmpeg.
        UiHelper.showLoadingDialog(activity, activity.getString(R.string.processing), () -> RxFFmpegInvoke.getInstance().exit());
        List<Flowable<RxFFmpegProgress>> steps = new ArrayList<>();
        for (String[] command : commands) {
            steps.add(RxFFmpegInvoke.getInstance().runCommandRxJava(command));
        }
        // concat subscribes to each step only after the previous one completes, so a later command
        // can read an earlier one's output, and an error ends the chain.
        Flowable.concat(steps).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                UiHelper.dismissDialog(activity);
                launcher.launch(previewIntent(activity, output, mediaType));
            }

            // Progress is ignored; the dialog shows only its processing text.
            @Override
            public void onProgress(int progress, long progressTime) {
            }

            // Cancelling opens no preview and shows no message.
            @Override
            public void onCancel() {
                UiHelper.dismissDialog(activity);
            }

            @Override
            public void onError(String message) {
                UiHelper.dismissDialog(activity);
                UiHelper.toast(activity, activity.getString(R.string.vt_failed, message));
            }
        });
    }
}
