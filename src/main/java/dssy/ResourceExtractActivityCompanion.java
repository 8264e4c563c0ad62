/*
 * Starts the resource extract screen; the intent carries no extras.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.ResourceExtractActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens ResourceExtractActivity. */
public final class ResourceExtractActivityCompanion {
    public ResourceExtractActivityCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context) {
        context.startActivity(new Intent(context, ResourceExtractActivity.class));
    }
}
