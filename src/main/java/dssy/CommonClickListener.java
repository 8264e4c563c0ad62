/*
 * Turns the range picked on the activity's DurationSelectionView into a new file with FFmpeg. A
 * click reads the player's duration and the range's left and right fractions, and turns them into
 * a start time and a length in seconds. It then builds one or two command lines for the activity's
 * operateType and hands them, with an output file and a media kind, to MediaToolRunner.run.
 */
package dssy;

import android.view.View;

import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity;
import com.zenratix.dashen.widget.DurationSelectionView;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;
import java.util.Locale;

/**
 * 7: VideoDurationSelectionActivity's confirm: the selected range becomes a clip (operate type 1),
 * a GIF (2) or its audio (3).
 */
public final class CommonClickListener implements View.OnClickListener {
    public final VideoDurationSelectionActivity activity;
    public final int which;

    public CommonClickListener(VideoDurationSelectionActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        DurationSelectionView range = activity.binding.durationSelectView;
        int duration = activity.getMediaPlayService().getDuration();
        // Start offset: with a duration of 95000 ms and the left handle at 0.2, ss is "19.000".
        String ss = seconds(duration * range.getLeftPercent());
        // This is a length, not an end time, because -t takes a duration: with the right handle at
        // 0.5 it is 95000 × 0.3, giving "28.500".
        String dur = seconds(duration * (range.getRightPercent() - range.getLeftPercent()));
        String source = MediaToolRunner.sourcePath(activity.media);
        switch (activity.operateType) {
            case 1: {
                // Every frame is first made a key frame, so the copy can start at the exact time.
                File output = MediaToolRunner.output(activity, "mp4");
                // The intermediate file sits in the output's directory, named with a fixed-
                // prefix.
                File fixed = new File(output.getParent(), "fixed-" + output.getName());
                String[] intra = new RxFFmpegCommandList()
                        .append("-i").append(source)
                        .append("-strict").append("-2")
                        .append("-qscale").append("0")
                        .append("-intra")
                        .append(fixed.getAbsolutePath())
                        .build();
                // With -ss before -i, the input is seeked before it is read, and both streams are
                // copied unchanged. make_zero shifts the timestamps so the clip starts at zero.
                String[] cut = new RxFFmpegCommandList()
                        .append("-ss").append(ss)
                        .append("-t").append(dur)
                        .append("-i").append(fixed.getAbsolutePath())
                        .append("-vcodec").append("copy")
                        .append("-acodec").append("copy")
                        .append("-avoid_negative_ts").append("make_zero")
                        .append(output.getAbsolutePath())
                        .build();
                // intra is passed before cut because cut reads the file that intra writes.
                MediaToolRunner.run(activity, activity.activityResultLauncher, output, "video", intra, cut);
                break;
            }
            case 2: {
                File output = MediaToolRunner.output(activity, "gif");
                // A single filter graph: 5 fps, 640 px wide with the height kept in proportion,
                // then a palette built from the clip itself and applied back to it.
                String[] command = new RxFFmpegCommandList()
                        .append("-ss").append(ss)
                        .append("-t").append(dur)
                        .append("-i").append(source)
                        .append("-vf").append("fps=5,scale=640:-1:flags=lanczos,split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse")
                        .append("-preset").append("superfast")
                        .append(output.getAbsolutePath())
                        .build();
                MediaToolRunner.run(activity, activity.activityResultLauncher, output, "image", command);
                break;
            }
            // Any operateType other than 1 or 2 ends up here and extracts audio.
            default: {
                File output = MediaToolRunner.output(activity, "mp3");
                // -q:a 0 asks for the best variable-bitrate quality, and -map a keeps only the
                // audio streams.
                String[] command = new RxFFmpegCommandList()
                        .append("-ss").append(ss)
                        .append("-t").append(dur)
                        .append("-i").append(source)
                        .append("-q:a").append("0")
                        .append("-map").append("a")
                        .append(output.getAbsolutePath())
                        .build();
                MediaToolRunner.run(activity, activity.activityResultLauncher, output, "audio", command);
                break;
            }
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, so FFmpeg reads
     * the time correctly.
     */
    private static String seconds(float millis) {
        return String.format(Locale.US, "%.3f", millis / 1000f);
    }
}
