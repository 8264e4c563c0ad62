/*
 * Starts GiftForVipActivity from the given context with no extras; the constructor takes only a
 * Kotlin marker argument and keeps no state.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.GiftForVipActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens GiftForVipActivity. */
public final class GiftForVipActivityCompanion {
    public GiftForVipActivityCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, GiftForVipActivity.class));
    }
}
