/*
 * Starts the video speed screen with the picked media put in the intent under
 * MediaUtils.LOCAL_MEDIA_EXTRA; the constructor ignores its marker argument.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoSpeedActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoSpeedActivity. */
public final class SpeedCompanion {
    public SpeedCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoSpeedActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
