/*
 * Starts WebActivity with the page address in the "URL_EXTRA" extra; the constructor ignores its
 * DefaultConstructorMarker, so passing null is enough.
 */
package dssy;

import android.content.Context;
import android.content.Intent;

import com.zenratix.dashen.ui.activity.WebActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens WebActivity on a page. */
public final class WebCompanion {
    public WebCompanion(DefaultConstructorMarker marker) {
    }

    public void start(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("URL_EXTRA", url));
    }
}
