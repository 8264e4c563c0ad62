// Stand-in for React Native's ReactHost: no JavaScript runs; it holds the app's package list and
// builds the native modules of those packages when an activity first loads a component.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, val packages: List<ReactPackage>) {
  val reactContext = ReactApplicationContext(context.applicationContext ?: context)

  /** The native modules of all packages, by their JS name; built on [start]. */
  val nativeModules = linkedMapOf<String, NativeModule>()

  /** Components started by activities, in order. */
  val startedComponents = mutableListOf<String>()

  fun start(activity: Activity, mainComponentName: String) {
    reactContext.currentActivity = activity
    if (nativeModules.isEmpty()) {
      for (p in packages) for (m in p.createNativeModules(reactContext)) nativeModules[m.name] = m
    }
    startedComponents += mainComponentName
  }

  fun onHostResume(activity: Activity) {
    reactContext.currentActivity = activity
    reactContext.onHostResume()
  }

  fun onHostPause(activity: Activity) {
    reactContext.onHostPause()
  }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    reactContext.onHostDestroy()
  }
}
