/*
 * Gives typed access to the views of the activity_web layout: the LinearLayout root, its toolbar
 * binding and the WebView. inflate builds the tree and the constructor resolves both children
 * once.
 */
package dssy;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zenratix.dashen.R;

/** The views of R.layout.activity_web. */
public final class ActivityWebBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    public final WebView webView;

    private ActivityWebBinding(LinearLayout root) {
        this.root = root;
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.webView = root.findViewById(R.id.web_view);
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        // The cast to LinearLayout happens here, before the constructor runs, so a different root
        // type fails inside inflate.
        return new ActivityWebBinding((LinearLayout) inflater.inflate(R.layout.activity_web, null, false));
    }
}
