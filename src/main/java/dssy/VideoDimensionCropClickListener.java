package dssy;

import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.zenratix.dashen.ui.activity.VideoDimensionCropActivity;
import com.zenratix.dashen.widget.DimensionCropEditor;

import io.microshow.rxffmpeg.RxFFmpegCommandList;

import java.io.File;
import java.util.Locale;

/**
 * VideoDimensionCropActivity's clicks: 0 crop the video to the editor's box, 1 play/pause, 2 a ratio
 * tab (its tag is the editor's mode).
 */
public final class VideoDimensionCropClickListener implements View.OnClickListener {
    public final VideoDimensionCropActivity activity;
    public final int which;

    public VideoDimensionCropClickListener(VideoDimensionCropActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        if (which == 1) {
            MediaToolRunner.togglePlay(activity.getMediaPlayService());
            return;
        }
        DimensionCropEditor editor = activity.binding.cropEditor;
        if (which == 2) {
            for (Object tab : activity.tabViews) {
                ((TextView) tab).setSelected(tab == v);
            }
            editor.setMode((Integer) v.getTag());
            return;
        }
        // The box is taken relative to the editor, which covers the video, so the crop follows the
        // video's own size (even, as x264 needs).
        RectF box = editor.dimenRect;
        float width = editor.editorWidth;
        float height = editor.editorHeight;
        String crop = String.format(Locale.US, "crop=w=trunc(iw*%.4f/2)*2:h=trunc(ih*%.4f/2)*2:x=iw*%.4f:y=ih*%.4f",
                box.width() / width, box.height() / height, box.left / width, box.top / height);
        File output = MediaToolRunner.output(activity, "mp4");
        String[] command = new RxFFmpegCommandList()
                .append("-i").append(MediaToolRunner.sourcePath(activity.media))
                .append("-vf").append(crop)
                .append(output.getAbsolutePath())
                .build();
        MediaToolRunner.run(activity, activity.activityResultLauncher, output, "video", command);
    }
}
