/*
 * Starts the share material screen from a context with an explicit intent that carries no extras;
 * the constructor ignores its marker argument.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens ShareMaterialActivity. */
public final class ShareMaterialCompanion {
    public ShareMaterialCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, ShareMaterialActivity.class));
    }
}
