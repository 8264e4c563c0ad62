// Stand-in for Expo's SplashScreenManager: remembers the activity whose splash screen (its window
// theme, Theme.App.SplashScreen) stays until the app hides it.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var activity = WeakReference<Activity>(null)

  /** The activity showing the splash screen, or null when none is registered or it was hidden. */
  @JvmStatic
  val registeredActivity: Activity?
    get() = activity.get()

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }

  @JvmStatic
  fun hide() {
    activity = WeakReference(null)
  }
}
