/*
 * Starts the redeem VIP screen; the intent carries no extras.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.RedeemVipActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens RedeemVipActivity. */
public final class RedeemVipActivityCompanion {
    public RedeemVipActivityCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, RedeemVipActivity.class));
    }
}
