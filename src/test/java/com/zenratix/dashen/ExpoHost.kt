package com.zenratix.dashen

import android.os.Looper
import expo.modules.NativeModulesProxy
import expo.modules.kotlin.JSPromise
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's Expo module [name], as JS reaches it through the running app's React host. */
fun expoModule(name: String): ModuleHolder {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val proxy = app.reactHost.nativeModules["NativeUnimoduleProxy"] as NativeModulesProxy
  return proxy.appContext.registry.getModule(name)
}

/** Waits for the promise, running the main looper's work meanwhile. */
fun JSPromise.settle(timeoutMs: Long = 10_000): Any? =
  await(timeoutMs) { shadowOf(Looper.getMainLooper()).idle() }

/** The code of the rejection that [call] throws. */
fun rejection(call: () -> Any?): String =
  try {
    call()
    fail("expected a rejection")
    ""
  } catch (e: CodedException) {
    e.code
  }
