/*
 * Starts VideoEraseActivity with the picked LocalMedia put in the intent under
 * MediaUtils.LOCAL_MEDIA_EXTRA. The instance holds no state, so it can be made once and reused.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoEraseActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoEraseActivity. */
public final class VideoEraseCompanion {
    public VideoEraseCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoEraseActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
