// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's lifecycle on to the
// listeners registered with it.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  interface Listener {
    fun onCreate(application: Application) {}

    fun onConfigurationChanged(newConfig: Configuration) {}
  }

  private val listeners = mutableListOf<Listener>()

  /** The application that was last created, once [onApplicationCreate] has run. */
  @JvmStatic
  var application: Application? = null
    private set

  @JvmStatic
  fun addListener(listener: Listener) {
    listeners += listener
  }

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    this.application = application
    listeners.forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
