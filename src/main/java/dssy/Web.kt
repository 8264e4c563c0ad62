package dssy

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import com.zenratix.dashen.ui.activity.WebActivity

/** Shows the page's title in the toolbar. */
class WebChromeHandler(private val activity: WebActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        activity.binding.toolbar.tvTitle.text = title
    }
}

/** Web pages open in the view; other schemes (an app's link) go to the app that takes them. */
class WebViewHandler(private val activity: WebActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme == "http" || uri.scheme == "https") return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // no app takes it: the page stays
        }
        return true
    }
}

/** Back goes back in the page's history, then closes the screen. */
class BackPressedHandler(private val activity: WebActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.binding.webView
        if (webView.canGoBack()) webView.goBack() else activity.finish()
    }
}
