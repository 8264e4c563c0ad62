/*
 * Starts VideoCompressActivity from any context, handing it the picked LocalMedia under the
 * MediaUtils.LOCAL_MEDIA_EXTRA key. The constructor ignores its marker argument and keeps nothing.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoCompressActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoCompressActivity. */
public final class VideoCompressCompanion {
    public VideoCompressCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoCompressActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
