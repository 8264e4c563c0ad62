package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.MediaPreviewActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens MediaPreviewActivity. */
public final class MediaPreviewCompanion {
    public MediaPreviewCompanion(DefaultConstructorMarker marker) {
    }

    /** The preview of a tool's result (mediaType: "video", "audio" or "image"), for the tool's result launcher. */
    public Intent newIntent(Context context, String path, String mediaType) {
        return new Intent(context, MediaPreviewActivity.class)
                .putExtra("VIDEO_FILE_PATH_EXTRA", path)
                .putExtra("MEDIA_TYPE_EXTRA", mediaType);
    }
}
