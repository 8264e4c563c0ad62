package dssy;

import android.content.Context;
import android.content.Intent;

import android.net.Uri;

import java.util.HashMap;

import com.zenratix.dashen.ui.activity.MediaPlayActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** Opens MediaPlayActivity. */
public final class MediaPlayCompanion {
    public MediaPlayCompanion(DefaultConstructorMarker marker) {
    }

    /** A remote url (with its request headers) or a local uri; mediaType: "video" or "audio". */
    public void start(Context context, String url, Uri uri, String mediaType, HashMap<String, String> headers) {
        context.startActivity(new Intent(context, MediaPlayActivity.class)
                .putExtra("URL_EXTRA", url)
                .putExtra("URI_EXTRA", uri)
                .putExtra("MEDIA_TYPE_EXTRA", mediaType)
                .putExtra("HEADER_MAP_EXTRA", headers));
    }
}
