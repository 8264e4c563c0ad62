package com.zenratix.dashen

import android.view.View
import backend.BackendServer
import com.zenratix.dashen.ui.activity.SplashActivity
import dssy.AppComponent
import dssy.UserProtocolDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's native start command (`mvn -q test -Dtest=StartNative`): with the backend stand-in
 * running, starts SplashActivity under Robolectric, agrees to the user protocol as a user would,
 * then starts the screen the splash opens and prints what started and what the screens hold.
 */
@RunWith(RobolectricTestRunner::class)
class StartNative {
  @Test
  fun start() {
    BackendServer().use { server ->
      System.setProperty(AppComponent.BACKEND_URL, server.url)
      println("backend:  ${server.url}")
      val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
      val dialog = ShadowDialog.getLatestDialog() as UserProtocolDialog
      println("started:  ${splash.javaClass.name}, dialog ${dialog.javaClass.simpleName}")
      printViews(dialog.binding.root, "  ")
      dialog.binding.tvUpAgree.performClick()
      val next = shadowOf(splash).nextStartedActivity
      val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup().get()
      println("started:  ${main.javaClass.name}")
      printViews(main.window.decorView.findViewById<View>(android.R.id.content)!!, "  ")
    }
  }
}
