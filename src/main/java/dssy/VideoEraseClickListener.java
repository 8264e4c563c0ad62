/*
 * Handles VideoEraseActivity's clicks, chosen by which: 1 toggles playback and anything else
 * exports. The export maps each box in the editor's rect list from view coordinates to the video's
 * pixel size. It chains one delogo filter per box into a filter graph and lets MediaToolRunner run
 * the ffmpeg command and hand the output on.
 */
package dssy;

import android.graphics.RectF;
import android.view.View;
import android.widget.Toast;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.VideoEraseActivity;
import com.zenratix.dashen.widget.VideoEraseEditor;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;
import java.util.Locale;

/**
 * VideoEraseActivity's clicks: 0 blurs the marked boxes out of the video (delogo, one after another),
 * 1 play/pause.
 */
public final class VideoEraseClickListener implements View.OnClickListener {
    public final VideoEraseActivity activity;
    public final int which;

    public VideoEraseClickListener(VideoEraseActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        if (which == 1) {
            MediaToolRunner.togglePlay(activity.getMediaPlayService());
            return;
        }
        VideoEraseEditor editor = activity.binding.eraseBoxView;
        // With no box there would be no filter graph, so the user gets a toast and nothing runs.
        if (editor.getRectList().isEmpty()) {
            Toast.makeText(activity, R.string.vt_no_box, Toast.LENGTH_SHORT).show();
            return;
        }
        // Boxes are mapped from the editor (which covers the video) to video pixels and kept one
        // pixel inside each frame edge, as delogo needs.
        int videoWidth = activity.media.getWidth();
        int videoHeight = activity.media.getHeight();
        StringBuilder filter = new StringBuilder();
        for (RectF box : editor.getRectList()) {
            // Example: in a 1080 px wide editor over a 1920 px video, a box from 270 to 540 gives
            // x 480 and w 480, capped at 1920 - 480 - 1 = 1439. A box at the left edge still
            // starts at 1.
            int x = Math.max(1, (int) (box.left / editor.getWidth() * videoWidth));
            int y = Math.max(1, (int) (box.top / editor.getHeight() * videoHeight));
            int w = Math.min((int) (box.width() / editor.getWidth() * videoWidth), videoWidth - x - 1);
            int h = Math.min((int) (box.height() / editor.getHeight() * videoHeight), videoHeight - y - 1);
            // The first filter reads input [0] and each later one reads the previous [out]. All of
            // them write [out], which -map takes together with input 0's audio if there is any.
            filter.append(filter.length() == 0 ? "[0]" : ";[out]")
                    .append(String.format(Locale.US, "delogo=x=%d:y=%d:w=%d:h=%d:show=0[out]", x, y, w, h));
        }
        File output = MediaToolRunner.output(activity, "mp4");
        String[] command = new RxFFmpegCommandList()
                .append("-i").append(MediaToolRunner.sourcePath(activity.media))
                .append("-filter_complex").append(filter.toString())
                .append("-map").append("[out]")
                .append("-map").append("0:a?")
                .append(output.getAbsolutePath())
                .build();
        MediaToolRunner.run(activity, activity.activityResultLauncher, output, "video", command);
    }
}
