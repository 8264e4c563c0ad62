/*
 * Creates IsolatedWebSessionView instances through the Expo module, as JS renders them. Each
 * instance gets the same allowedHosts but a different url, is destroyed at once, and is checked by
 * the single onSessionEvent it emitted. Host matching ignores case, since "VIDEO.example.com"
 * admits video.example.com. That https URL reaches session_unavailable, while another host, plain
 * http, a non-default port or user info in the URL each give navigation_blocked.
 */
package expo.modules

import com.zenratix.dashen.MainActivity
import com.zenratix.dashen.expoModule
import expo.modules.isolatedwebview.IsolatedWebSessionView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** IsolatedWebView, as JS renders it. */
@RunWith(RobolectricTestRunner::class)
class IsolatedWebViewTest {
  @Test
  fun startsOnlyOnAllowedHosts() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = expoModule("IsolatedWebView")
    val request = mapOf("url" to "https://video.example.com/watch", "allowedHosts" to listOf("VIDEO.example.com"))
    fun status(url: String): Any? {
      // Adding ("url" to url) replaces the request's url key and keeps allowedHosts.
      val view = module.createView(IsolatedWebSessionView::class.java, mapOf("request" to request + ("url" to url)))
      module.destroyView(view)
      return module.viewEvents.single { it.view === view && it.name == "onSessionEvent" }.body
    }
    // an allowed host gets past the host check to the WebView profile, which Robolectric's WebView lacks
    assertEquals(mapOf("status" to "session_unavailable"), status("https://video.example.com/watch"))
    // The url is the assertion message, so a failure names the URL that got through.
    for (url in listOf("https://ads.example.net/", "http://video.example.com/", "https://video.example.com:8443/", "https://u@video.example.com/")) {
      assertEquals(url, mapOf("status" to "navigation_blocked"), status(url))
    }
  }
}
