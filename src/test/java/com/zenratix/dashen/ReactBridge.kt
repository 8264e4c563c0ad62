package com.zenratix.dashen

import android.os.Looper
import com.facebook.react.bridge.JSBridge
import com.facebook.react.bridge.JSCallPromise
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val host
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost

/** Calls [method] of the app's React Native module [module] as JS does, through the app's host. */
fun jsCall(module: String, method: String, vararg args: Any?): JSCallPromise =
  JSBridge.call(host, module, method, *args)

/** The constants JS reads from the app's React Native module [module]. */
fun jsConstants(module: String): Map<String, Any?> = JSBridge.constants(host, module)

/** Waits for the promise, running the main looper's work meanwhile. */
fun JSCallPromise.settle(timeoutMs: Long = 10_000): Any? =
  await(timeoutMs) { shadowOf(Looper.getMainLooper()).idle() }
