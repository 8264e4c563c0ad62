// Stand-in for Expo's ExpoView: the base of a module's native view (a LinearLayout), built by the
// host with the app's context and the modules' AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when the view lays its children out itself (Android layout) rather than through React. */
  open val shouldUseAndroidLayout: Boolean = false
}
