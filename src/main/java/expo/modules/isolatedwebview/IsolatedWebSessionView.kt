/*
 * An Expo native view that loads one HTTPS page in a fresh WebView with its own profile, keeps
 * main-frame navigation within a host allowlist, and reports progress as status-map events. start
 * sets up the WebView and arms one session timeout. The WebViewClient callbacks emit navigated and
 * loaded, and send blocked or failed loads through fail, which emits once and then calls close.
 * After each commit or finish, scanTick runs the request's script every 450 ms and emits string
 * results as snapshots. close cancels all pending main-thread work, destroys the WebView and
 * deletes its profile.
 */
package expo.modules.isolatedwebview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.core.net.toUri
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.UUID

import org.json.JSONTokener

class IsolatedWebSessionView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  private val onSessionEvent by EventDispatcher<Map<String, String>>()
  private val main = Handler(Looper.getMainLooper())
  private var request: WebSessionRequest? = null
  private var allowedHosts: Set<String> = emptySet()
  private var browser: WebView? = null
  private var profileName: String? = null
  private var canScan = false
  private var committedHost: String? = null
  private var blockedExternalNavigation = false
  private var hasBeenAttached = false
  private var scanInProgress = false

  @SuppressLint("SetJavaScriptEnabled")
  internal fun start(request: WebSessionRequest) {
    // A view handles at most one session, because request is never cleared, not even by close.
    if (this.request != null) return
    this.request = request
    // Hosts are lowercased so they match the lowercased URL host in isAllowed, and matching is
    // exact, so a subdomain of an allowed host is rejected.
    allowedHosts = request.allowedHosts.map { it.lowercase(Locale.ROOT) }.toSet()
    if (!isAllowed(request.url.toUri(), mainFrame = true)) {
      emit("navigation_blocked")
      return
    }
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
      emit("session_unavailable")
      return
    }

    try {
      val webView = WebView(context).also { browser = it }
      // The random name gives each session its own profile and storage, and close deletes that
      // profile.
      val name = "media-discovery-${UUID.randomUUID()}"
      WebViewCompat.setProfile(webView, name)
      profileName = name
      webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        mediaPlaybackRequiresUserGesture = true
        allowFileAccess = false
        allowContentAccess = false
        setGeolocationEnabled(false)
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      webView.webChromeClient = object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()
      }
      webView.webViewClient = createClient()
      addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
      // The delay is clamped to 1..8000 ms, so 20000 becomes 8000 and 0 becomes 1. This cap also
      // ends a session that loaded fine. It reports navigation_blocked only when no page ever
      // committed and a non-HTTP navigation was refused.
      main.postDelayed({ fail(if (committedHost == null && blockedExternalNavigation) "navigation_blocked" else "timeout") }, request.timeoutMs.coerceIn(1, 8000).toLong())
      webView.loadUrl(request.url)
    } catch (e: Exception) {
      emit("session_unavailable")
      close()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    hasBeenAttached = true
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The view closes only if it has been attached at least once.
    if (hasBeenAttached) close()
  }

  fun close() {
    // Passing null drops every pending runnable: the timeout, the scanTick loop and any queued
    // fail calls.
    main.removeCallbacksAndMessages(null)
    val view = browser
    browser = null
    view?.apply {
      stopLoading()
      this@IsolatedWebSessionView.removeView(this)
      destroy()
    }
    val name = profileName
    profileName = null
    // Any error from deleting the profile is swallowed.
    if (name != null) runCatching { ProfileStore.getInstance().deleteProfile(name) }
  }

  private fun emit(status: String, host: String? = null, snapshot: String? = null) {
    onSessionEvent(buildMap<String, String> {
      put("status", status)
      host?.let { put("host", it) }
      snapshot?.let { put("snapshot", it) }
    })
  }

  private fun fail(reason: String) {
    // A null browser means the session is already closed, so each session emits at most one
    // failure status.
    if (browser == null) return
    emit(reason, committedHost)
    close()
  }

  // Only plain HTTPS on the default port; main-frame loads must also target an allowed host.
  private fun isAllowed(url: Uri?, mainFrame: Boolean): Boolean {
    val host = url?.host?.lowercase(Locale.ROOT) ?: return false
    return url.scheme == "https" &&
      host.contains('.') &&
      url.userInfo == null &&
      (url.port == -1 || url.port == 443) &&
      (!mainFrame || host in allowedHosts)
  }

  // Heuristic: a login-like first host label or path segment marks an authentication page.
  private fun requiresAuthentication(url: Uri?): Boolean {
    val markers = setOf("login", "signin", "auth", "passport", "captcha", "verify")
    val host = url?.host ?: return false
    // The first host label or path segment must equal a marker exactly: login.example.com and
    // /account/SignIn match, but /signin-help does not.
    if (host.substringBefore('.').lowercase(Locale.ROOT) in markers) return true
    return url.pathSegments.any { it.lowercase(Locale.ROOT) in markers }
  }

  private fun createClient() = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, navigation: WebResourceRequest): Boolean {
      // Returning false lets the WebView load the URL. Subframes need only the HTTPS form, not an
      // allowed host.
      if (navigation.method == "GET" && isAllowed(navigation.url, navigation.isForMainFrame)) return false
      if (navigation.isForMainFrame) {
        // A blocked main-frame http(s) URL fails the session. Any other scheme is only flagged for
        // the timeout's reason. Returning true cancels the load in both cases.
        if (navigation.url.scheme in listOf("http", "https")) main.post {
          fail(if (requiresAuthentication(navigation.url)) "authentication_required" else "navigation_blocked")
        } else blockedExternalNavigation = true
      }
      return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      // This callback is not on the main thread, so fail is posted. The empty text/plain response
      // replaces the blocked document, and returning null lets the WebView fetch normally.
      if (request.isForMainFrame && (request.method != "GET" || !isAllowed(request.url, mainFrame = true))) {
        main.post { fail("navigation_blocked") }
        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
      }
      return null
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      // Scanning stays off between the start of a load and its commit.
      canScan = false
      if (!isAllowed(url.toUri(), mainFrame = true)) fail("navigation_blocked")
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
      val parsed = url.toUri()
      if (!isAllowed(parsed, mainFrame = true)) {
        fail("navigation_blocked")
        return
      }
      canScan = true
      committedHost = parsed.host
      emit("navigated", committedHost)
      // Removing before posting keeps a single scanTick chain; without it, each commit or finish
      // would start another 450 ms loop.
      main.removeCallbacks(scanTick)
      main.post(scanTick)
    }

    override fun onPageFinished(view: WebView, url: String) {
      if (!isAllowed(url.toUri(), mainFrame = true)) return
      emit("loaded", committedHost)
      canScan = true
      main.removeCallbacks(scanTick)
      main.post(scanTick)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
      // Main-frame 401 and 403 responses map to authentication_required.
      if (request.isForMainFrame) fail(if (response.statusCode in listOf(401, 403)) "authentication_required" else "load_error")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      if (request.isForMainFrame) fail("load_error")
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      // Returning true reports the render-process loss as handled after fail has destroyed the
      // view.
      fail("load_error")
      return true
    }
  }

  // Periodically runs the request's script on the current page and emits its string result as a snapshot.
  private val scanTick = object : Runnable {
    override fun run() {
      val view = browser ?: return
      val script = request?.script ?: return
      val current = view.url?.toUri()
      // scanInProgress stops a new evaluation from starting while one is still pending.
      if (canScan && !scanInProgress && isAllowed(current, mainFrame = true)) {
        scanInProgress = true
        view.evaluateJavascript(script) { result ->
          scanInProgress = false
          // The result is discarded if the browser was closed or replaced, scanning was turned
          // off, or the page URL changed during evaluation.
          if (view !== browser || !canScan || view.url != current?.toString()) return@evaluateJavascript
          if (result == null || result.length > 320000) return@evaluateJavascript
          // evaluateJavascript returns JSON text, so only a JSON string decodes to a snapshot. The
          // raw text is capped at 320000 chars and the decoded text at 160000.
          val snapshot = runCatching { JSONTokener(result).nextValue() as? String }.getOrNull()
          if (snapshot != null && snapshot.length <= 160000) emit("snapshot", current?.host, snapshot)
        }
      }
      // The loop reposts itself until close removes it or the early returns above stop it.
      main.postDelayed(this, 450)
    }
  }
}
