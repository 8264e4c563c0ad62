/*
 * Handles the mirror screen's clicks, each listener fixed to one action by the index it is built
 * with. Index 0 toggles playback and index 2 marks the tapped tab as selected while clearing the
 * others. Any other index writes the video: it reads the mode from the selected tab's tag, builds
 * an FFmpeg command for that mode and hands the command, the output file and the activity's
 * launcher to MediaToolRunner.run.
 */
package dssy;

import android.view.View;
import android.widget.TextView;

import com.zenratix.dashen.ui.activity.VideoMirrorActivity;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;

/**
 * VideoMirrorActivity's clicks: 0 play/pause, 1 write the mirrored video (tab 1 upside down, 2 left
 * to right, 3 the flipped copy below, 4 the flipped copy beside), 2 a mirror tab.
 */
public final class MirrorClickListener implements View.OnClickListener {
    public final VideoMirrorActivity activity;
    public final int which;

    public MirrorClickListener(VideoMirrorActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        if (which == 0) {
            MediaToolRunner.togglePlay(activity.getMediaPlayService());
            return;
        }
        if (which == 2) {
            for (Object tab : activity.tabViews) {
                ((TextView) tab).setSelected(tab == v);
            }
            return;
        }
        // With no tab selected the mode stays 1, a vertical flip. If several tabs are selected,
        // the last one in tabViews wins. Each tab's tag must be an Integer, or the cast throws.
        int mode = 1;
        for (Object tab : activity.tabViews) {
            if (((TextView) tab).isSelected()) {
                mode = (Integer) ((TextView) tab).getTag();
            }
        }
        File output = MediaToolRunner.output(activity, "mp4");
        RxFFmpegCommandList command = new RxFFmpegCommandList()
                .append("-i").append(MediaToolRunner.sourcePath(activity.media));
        // Modes 3 and 4 double the frame with pad and overlay the flipped copy at the new half.
        // For a 1280x720 input, mode 3 pads to 1280x1440 and puts the vflipped copy at y=720. Any
        // tag other than 1 to 3 gets the side-by-side layout.
        switch (mode) {
            case 1:
                command.append("-vf").append("vflip");
                break;
            case 2:
                command.append("-vf").append("hflip");
                break;
            case 3:
                command.append("-filter_complex").append("[0:v]pad=h=2*ih[a];[0:v]vflip[b];[a][b]overlay=y=h");
                break;
            default:
                command.append("-filter_complex").append("[0:v]pad=w=2*iw[a];[0:v]hflip[b];[a][b]overlay=x=w");
                break;
        }
        // The output path is appended last, where FFmpeg reads it as the output file.
        command.append(output.getAbsolutePath());
        MediaToolRunner.run(activity, activity.launcher, output, "video", command.build());
    }
}
