// Stand-in for Expo's AppContext: what the app's Expo modules share (the React context, the
// current activity, the module registry), following the host activity's lifecycle.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.adapters.react.permissions.PermissionsService
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.EventName
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

class AppContext(modulesProvider: ModulesProvider, reactContext: ReactApplicationContext) :
  LifecycleEventListener, ActivityEventListener {
  private val reactContextHolder = reactContext

  /** Runs the modules' async function bodies, one at a time, off the main thread. */
  val modulesQueue: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }

  /** Runs the Coroutine functions' bodies, suspending off the modules' queue. */
  val modulesQueueScope = CoroutineScope(modulesQueue.asCoroutineDispatcher() + SupervisorJob())

  val permissions: Permissions? by lazy { PermissionsService(this) }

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
    reactContext.addActivityEventListener(this)
  }

  override fun onHostResume() = registry.post(EventName.ACTIVITY_ENTERS_FOREGROUND)

  override fun onHostPause() {}

  override fun onHostDestroy() {}

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    registry.postActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data))

  fun onDestroy() {
    reactContextHolder.removeLifecycleEventListener(this)
    reactContextHolder.removeActivityEventListener(this)
    modulesQueueScope.cancel()
    registry.post(EventName.MODULE_DESTROY)
    modulesQueue.shutdown()
  }
}
