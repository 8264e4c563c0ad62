/*
 * Registers a native view that starts a session whenever its request prop is set and closes that
 * session when the view is destroyed.
 */
package expo.modules.isolatedwebview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo entry point that registers the isolated WebView session view.
 */
internal class IsolatedWebViewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("IsolatedWebView")

    View(IsolatedWebSessionView::class) {
      // Event name the view can dispatch back to JavaScript.
      Events("onSessionEvent")

      Prop("request") { view: IsolatedWebSessionView, request: WebSessionRequest ->
        view.start(request)
      }

      OnViewDestroys { view: IsolatedWebSessionView ->
        view.close()
      }
    }
  }
}
