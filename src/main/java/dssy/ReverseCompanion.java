/*
 * Starts the reverse screen with the picked media put in the intent under LOCAL_MEDIA_EXTRA, the
 * key that getSelectedMedia reads.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoReverseActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoReverseActivity. */
public final class ReverseCompanion {
    public ReverseCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoReverseActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
