// Stand-in for React Native's ReactHost: no JavaScript runs; it holds the app's package list and
// the native modules of those packages, built on first use, which JS would call by name.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, val packages: List<ReactPackage>) {
  val reactContext = ReactApplicationContext(context.applicationContext ?: context)

  private var modules: Map<String, NativeModule>? = null

  /** The native modules of all packages, by their JS name. */
  val nativeModules: Map<String, NativeModule>
    @Synchronized
    get() =
      modules
        ?: packages
          .flatMap { it.createNativeModules(reactContext) }
          .associateBy { it.name }
          .also { modules = it }

  /** Components started by activities, in order. */
  val startedComponents = mutableListOf<String>()

  fun start(activity: Activity, mainComponentName: String) {
    reactContext.currentActivity = activity
    nativeModules
    startedComponents += mainComponentName
  }

  fun onHostResume(activity: Activity) {
    reactContext.currentActivity = activity
    reactContext.onHostResume()
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)

  fun onHostPause(activity: Activity) {
    reactContext.onHostPause()
  }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    reactContext.onHostDestroy()
  }

  /** Tears the modules down, as a reload does; the next use builds them again. */
  @Synchronized
  fun destroy() {
    modules?.values?.forEach { it.invalidate() }
    modules = null
  }
}
