// Stand-in for Expo's AppContext: what the app's Expo modules share (the React context, the
// current activity, the module registry), following the host activity's lifecycle.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.EventName
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppContext(modulesProvider: ModulesProvider, reactContext: ReactApplicationContext) :
  LifecycleEventListener {
  private val reactContextHolder = reactContext

  /** Runs the modules' async function bodies, one at a time, off the main thread. */
  val modulesQueue: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }

  val reactContext: Context?
    get() = reactContextHolder

  val currentActivity: Activity?
    get() = reactContextHolder.currentActivity

  val registry = ModuleRegistry(this)

  init {
    for (moduleClass in modulesProvider.getModulesList()) {
      registry.register(moduleClass.getDeclaredConstructor().newInstance())
    }
    reactContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() = registry.post(EventName.ACTIVITY_ENTERS_FOREGROUND)

  override fun onHostPause() {}

  override fun onHostDestroy() {}

  fun onDestroy() {
    reactContextHolder.removeLifecycleEventListener(this)
    registry.post(EventName.MODULE_DESTROY)
    modulesQueue.shutdown()
  }
}
