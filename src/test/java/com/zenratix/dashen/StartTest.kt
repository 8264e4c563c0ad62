/*
 * Checks how the application and MainActivity start under Robolectric with a system font scale of
 * 1.5. The first test reads what the app registered with React Native and Expo on start, and what
 * MainActivity put into its content view. The font test calls attachBaseContext on a new
 * application and a new activity, using a base that records the configuration passed to
 * createConfigurationContext. The back test sets SDK_INT to R and restores it in finally, so the
 * static field does not leak into later tests.
 */
package com.zenratix.dashen

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The application and MainActivity start. */
@RunWith(RobolectricTestRunner::class)
@Config(fontScale = 1.5f)
class StartTest {
  @Test
  fun applicationStartsAndMainActivityLoadsMain() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    // Exactly one component, main, must have been started by the time setup returns.
    assertEquals(listOf("main"), app.reactHost.startedComponents)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    assertEquals("main", (content.getChildAt(0) as ReactRootView).jsModuleName)
  }

  @Test
  fun fontScaleIsFixedAtOne() {
    // Robolectric keeps one Resources per set of qualifiers, so the scale is read from the
    // configuration each class attaches with, under a system font scale of 1.5.
    assertEquals(1.0f, attachedFontScale(MainApplication()))
    assertEquals(1.0f, attachedFontScale(MainActivity()))
  }

  /**
   * attached stays null if the target never calls createConfigurationContext on the base, and the
   * !! below then throws.
   */
  private fun attachedFontScale(target: ContextWrapper): Float {
    var attached: Configuration? = null
    val base = object : ContextWrapper(RuntimeEnvironment.getApplication().baseContext) {
      override fun createConfigurationContext(config: Configuration): Context {
        attached = config
        return super.createConfigurationContext(config)
      }
    }
    // Confirms that the 1.5 scale from @Config reaches the base, so a 1.0 result can only come
    // from the target's own configuration.
    assertEquals(1.5f, base.resources.configuration.fontScale)
    ReflectionHelpers.callInstanceMethod<Any>(
      target, "attachBaseContext", ClassParameter.from(Context::class.java, base))
    return attached!!.fontScale
  }

  @Test
  fun backMovesTaskBackUpToAndroidRAndFinishesAfter() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // On R, back must move the task to the back and leave the activity alive.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Back at the test's default SDK finishes the activity instead of moving the task.
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertFalse(shadowOf(current).isTaskMovedToBack)
    assertTrue(current.isFinishing)
  }
}
