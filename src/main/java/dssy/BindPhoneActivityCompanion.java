/*
 * Starts BindPhoneActivity from any given context with a plain explicit Intent.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.BindPhoneActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens BindPhoneActivity. */
public final class BindPhoneActivityCompanion {
    /**
     * The marker argument is ignored, and no state is kept.
     */
    public BindPhoneActivityCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, BindPhoneActivity.class));
    }
}
