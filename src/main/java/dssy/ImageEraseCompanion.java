/*
 * Starts ImageEraseActivity with the image path under the PATH_EXTRA key; the constructor takes
 * only a Kotlin marker and keeps no state.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.ImageEraseActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens ImageEraseActivity. */
public final class ImageEraseCompanion {
    public ImageEraseCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, String path) {
        context.startActivity(new Intent(context, ImageEraseActivity.class).putExtra("PATH_EXTRA", path));
    }
}
