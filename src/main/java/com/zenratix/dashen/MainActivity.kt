package com.zenratix.dashen

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the splash screen before the activity is created
    SplashScreenManager.registerOnActivity(this)
    // Passing null discards any saved state, so a recreated activity starts fresh rather than
    // restoring views from a previous instance.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // Up to Android R, move the app to background instead of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the task is not also finished after being moved to the background.
      return
    }

    // Use the default back button implementation on Android S and above.
    super.invokeDefaultOnBackPressed()
  }

  override fun attachBaseContext(newBase: Context) {
    // Reset system font size: disable system font scaling impact on the app
    val originalConfig = newBase.resources.configuration
    // Copy the configuration so the context's own resources are not modified.
    val fixedConfig = Configuration(originalConfig).apply {
      // With scale 1.0, text sized in sp renders the same as dp, whatever the system font setting.
      fontScale = 1.0f
    }
    // Only this new context carries the fixed scale, and it is fixed once at attach time.
    val fixedContext = newBase.createConfigurationContext(fixedConfig)
    super.attachBaseContext(fixedContext)
  }
}
