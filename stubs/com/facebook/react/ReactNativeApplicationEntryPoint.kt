// Stand-in for React Native's ReactNativeApplicationEntryPoint: there is no native library to load.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded at, or null before [loadReactNative]. */
  @JvmStatic
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
