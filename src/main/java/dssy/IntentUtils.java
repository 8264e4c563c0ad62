/*
 * Reads the URI extra and the header-map extra through the typed getParcelableExtra and
 * getSerializableExtra overloads. Each returns null when its key is absent or holds another type.
 */
package dssy;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/** MediaPlayActivity's extras, read the Android 13 way. */
public final class IntentUtils {
    private IntentUtils() {
    }

    public static Uri getUriExtra(Intent intent) {
        return intent.getParcelableExtra("URI_EXTRA", Uri.class);
    }

    public static HashMap getHeaderMapExtra(Intent intent) {
        return intent.getSerializableExtra("HEADER_MAP_EXTRA", HashMap.class);
    }
}
