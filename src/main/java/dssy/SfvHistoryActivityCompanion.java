/*
 * Starts the share history screen from a context with an explicit intent that carries no extras;
 * the constructor ignores its marker argument.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.SFVHistoryActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens SFVHistoryActivity. */
public final class SfvHistoryActivityCompanion {
    public SfvHistoryActivityCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, SFVHistoryActivity.class));
    }
}
