/*
 * Starts VideoDimensionCropActivity for the given LocalMedia, put in the intent under
 * MediaUtils.LOCAL_MEDIA_EXTRA. The instance keeps no state, so one instance can start the screen
 * for any number of items.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoDimensionCropActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoDimensionCropActivity. */
public final class VideoDimensionCropCompanion {
    public VideoDimensionCropCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, VideoDimensionCropActivity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
