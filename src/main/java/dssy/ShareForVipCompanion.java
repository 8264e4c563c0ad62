/*
 * Starts the share-for-VIP screen from a context with an explicit intent that carries no extras;
 * the constructor ignores its marker argument.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.ShareForVipActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens ShareForVipActivity. */
public final class ShareForVipCompanion {
    public ShareForVipCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, ShareForVipActivity.class));
    }
}
