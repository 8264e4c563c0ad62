/*
 * Starts the MD5 screen with the picked media put in the intent under LOCAL_MEDIA_EXTRA, the key
 * that getSelectedMedia reads.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.ModifyMD5Activity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens ModifyMD5Activity. */
public final class ModifyMd5Companion {
    public ModifyMd5Companion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, LocalMedia media) {
        context.startActivity(new Intent(context, ModifyMD5Activity.class).putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media));
    }
}
