/*
 * Starts the tickets screen; the intent carries no extras.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.MyTicketsActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens MyTicketsActivity. */
public final class MyTicketsCompanion {
    public MyTicketsCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, MyTicketsActivity.class));
    }
}
