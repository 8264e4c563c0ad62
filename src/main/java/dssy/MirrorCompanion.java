/*
 * Starts the mirror screen with the picked media put in the intent under LOCAL_MEDIA_EXTRA, the
 * key that getSelectedMedia reads.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoMirrorActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoMirrorActivity. */
public final class MirrorCompanion {
    public MirrorCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoMirrorActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
