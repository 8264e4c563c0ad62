/*
 * Handles the reverse screen's clicks. Index 0 toggles playback. Any other index builds an FFmpeg
 * command from the selected tab, into a new mp4 output, and hands it with the activity's launcher
 * to MediaToolRunner.run.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.VideoReverseActivity;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;

/**
 * VideoReverseActivity's clicks: 0 play/pause, 1 write the reversed video: tab 1 video and audio,
 * tab 2 the video only, tab 3 the audio only.
 */
public final class ReverseClickListener implements View.OnClickListener {
    public final VideoReverseActivity activity;
    public final int which;

    public ReverseClickListener(VideoReverseActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        if (which == 0) {
            MediaToolRunner.togglePlay(activity.getMediaPlayService());
            return;
        }
        File output = MediaToolRunner.output(activity, "mp4");
        RxFFmpegCommandList command = new RxFFmpegCommandList()
                .append("-i").append(MediaToolRunner.sourcePath(activity.media));
        if (activity.binding.tab1.isSelected()) {
            // Tab 1 reverses both video and audio, re-encoding with the superfast preset for
            // speed.
            command.append("-vf").append("reverse").append("-af").append("areverse").append("-preset").append("superfast");
        } else if (activity.binding.tab2.isSelected()) {
            // Tab 2 filters only the video, so the audio FFmpeg maps by default keeps its forward
            // order.
            command.append("-vf").append("reverse");
        } else {
            command.append("-map").append("0").append("-c:v").append("copy").append("-af").append("areverse");
        }
        command.append(output.getAbsolutePath());
        MediaToolRunner.run(activity, activity.launcher, output, "video", command.build());
    }
}
