package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.VideoSpeedActivity;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;
import java.util.Locale;

/** VideoSpeedActivity's clicks: 0 play/pause, 1 write the video at the chosen speed. */
public final class SpeedClickListener implements View.OnClickListener {
    public final VideoSpeedActivity activity;
    public final int which;

    public SpeedClickListener(VideoSpeedActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        if (which == 0) {
            MediaToolRunner.togglePlay(activity.getMediaPlayService());
            return;
        }
        double speed = activity.getSpeed();
        // setpts scales timestamps by the inverse of the speed; the audio tempo is split into two
        // equal atempo stages whose product is the speed, each within 0.5 to 2.
        double videoSpeed = 1 / speed;
        double audioSpeed = Math.sqrt(speed);
        File output = MediaToolRunner.output(activity, "mp4");
        String[] command = new RxFFmpegCommandList()
                .append("-i").append(MediaToolRunner.sourcePath(activity.media))
                .append("-filter_complex")
                .append(String.format(Locale.US, "[0:v]setpts=%.6f*PTS[v];[0:a]atempo=%.6f,atempo=%.6f[a]", videoSpeed, audioSpeed, audioSpeed))
                .append("-map").append("[v]")
                .append("-map").append("[a]")
                .append(output.getAbsolutePath())
                .build();
        MediaToolRunner.run(activity, activity.launcher, output, "video", command);
    }
}
