/*
 * One click listener serves three VideoCompressActivity controls, chosen by which: 0 toggles
 * playback, 1 compresses, and any other value selects the tapped level tab. The tab clicks set
 * which tab is selected, and the compress click reads its level back from that tab's tag. Output
 * naming, running and handing on the result are left to MediaToolRunner.
 */
package dssy;

import android.view.View;
import android.widget.TextView;

import com.zenratix.dashen.ui.activity.VideoCompressActivity;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;

/** VideoCompressActivity's clicks: 0 play/pause, 1 compress at the chosen level, 2 a level tab. */
public final class VideoCompressClickListener implements View.OnClickListener {
    public final VideoCompressActivity activity;
    public final int which;

    public VideoCompressClickListener(VideoCompressActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        switch (which) {
            case 0:
                MediaToolRunner.togglePlay(activity.getMediaPlayService());
                break;
            case 1:
                // Level 1 is used when no tab is selected; if several were selected, the last one
                // in tabViews wins.
                int level = 1;
                for (TextView tab : activity.tabViews) {
                    if (tab.isSelected()) {
                        level = (Integer) tab.getTag();
                    }
                }
                // A lower CRF keeps more quality; level 1 also halves the frame rate, level 2
                // keeps 80 % of it.
                int crf = level == 1 ? 36 : level == 2 ? 28 : 24;
                // fps is an ffmpeg expression on the source rate: at 30 fps, level 1 gives 15 and
                // level 2 gives 24.
                String fps = level == 1 ? "source_fps*0.5" : level == 2 ? "source_fps*0.8" : "source_fps";
                File output = MediaToolRunner.output(activity, "mp4");
                String[] command = new RxFFmpegCommandList()
                        .append("-i").append(MediaToolRunner.sourcePath(activity.media))
                        .append("-b").append("32k")
                        .append("-vf").append("fps=" + fps)
                        .append("-vcodec").append("libx264")
                        .append("-preset").append("veryslow")
                        .append("-crf").append(String.valueOf(crf))
                        .append("-c:a").append("copy")
                        .append(output.getAbsolutePath())
                        .build();
                MediaToolRunner.run(activity, activity.launcher, output, "video", command);
                break;
            default:
                // Any value other than 0 and 1 lands here and marks only the clicked view selected
                // among the tabs.
                for (TextView tab : activity.tabViews) {
                    tab.setSelected(tab == v);
                }
                break;
        }
    }
}
