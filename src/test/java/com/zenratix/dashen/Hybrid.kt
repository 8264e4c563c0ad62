package com.zenratix.dashen

import android.os.HandlerThread
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.google.gson.JsonObject
import com.reactnative.hybridnavigation.ReactAppCompatActivity
import com.tencent.mmkv.MMKV
import dssy.AppComponent
import dssy.AppInjector
import dssy.UserViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Opens screen [name] with [props] as JS does, through hybrid navigation's NavigationModule: with
 * no host showing, it starts the host activity with that screen as its root.
 */
fun openScreen(name: String, props: Map<String, Any?>): ReactAppCompatActivity {
  jsCall("NavigationModule", "push", name, props).settle()
  shadowOf(Looper.getMainLooper()).idle()
  val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
  return Robolectric.buildActivity(ReactAppCompatActivity::class.java, intent).setup().get()
}

/** The screen on top of the host's stack, once the stack's transactions ran. */
val ReactAppCompatActivity.top: Fragment
  get() {
    shadowOf(Looper.getMainLooper()).idle()
    return navigationFragment!!.topFragment!!
  }

/** The controller that drives the host's lifecycle. */
val ReactAppCompatActivity.controller: ActivityController<ReactAppCompatActivity>
  get() = ReflectionHelpers.getField(shadowOf(this), "controller")

/**
 * Taps save on the top screen and destroys the host before the copy is written, as when the
 * activity is re-created meanwhile; returns once the save's thread has ended.
 */
fun ReactAppCompatActivity.saveAndLeave() {
  val io = ReflectionHelpers.getField<HandlerThread>(top, "ioThread")
  MediaStoreProvider.gate = CountDownLatch(1)
  top.requireView().findViewById<View>(R.id.btn_save).performClick()
  controller.pause().stop().destroy()
  MediaStoreProvider.gate.countDown()
  idleUntil { !io.isAlive }
  shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the backend stand-in, points the app at it, and has the app load its config from there. */
fun startBackend(): BackendServer {
  val server = BackendServer()
  System.setProperty(AppComponent.BACKEND_URL, server.url)
  AppInjector.component.appConfigViewModelProvider.get().loadConfig()
  idleUntil { MainApplication.SharedInstance().getConfigValue("wx_video_path").isNotEmpty() }
  return server
}

/** Signs a user whose VIP runs until tomorrow in: its account and token on the backend, the token in the app. */
fun BackendServer.signInVip() {
  users["100001"] = JsonObject().apply {
    addProperty("uid", "100001")
    addProperty("vipExpiresAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + 86_400_000)))
  }
  tokens["vip-token"] = "100001"
  MMKV.mmkvWithID(UserViewModel.USER_STORE).encode(UserViewModel.TOKEN, "vip-token")
  AppInjector.component.userViewModelProvider.get().loadUserInfo()
  idleUntil { MainApplication.SharedInstance().isVip() }
}
