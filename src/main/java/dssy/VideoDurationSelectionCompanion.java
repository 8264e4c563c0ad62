/*
 * Starts VideoDurationSelectionActivity with two extras: the picked LocalMedia under
 * MediaUtils.LOCAL_MEDIA_EXTRA and the operate type under the literal key OPERATE_TYPE_EXTRA.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import com.zenratix.dashen.ui.activity.VideoDurationSelectionActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens VideoDurationSelectionActivity. */
public final class VideoDurationSelectionCompanion {
    public VideoDurationSelectionCompanion(DefaultConstructorMarker marker) {
    }

    /** operateType: what the selected range becomes (the screen's OPERATE_TYPE_EXTRA, 1 by default). */
    public void start(Context context, LocalMedia media, int operateType) {
        // The key is a literal string here, so it has to stay the same string the screen reads.
        context.startActivity(new Intent(context, VideoDurationSelectionActivity.class)
                .putExtra(MediaUtils.LOCAL_MEDIA_EXTRA, media)
                .putExtra("OPERATE_TYPE_EXTRA", operateType));
    }
}
