// Part of the React Native stand-in: the JS side of the bridge. JS finds a native module of the
// running React host by its name and calls a @ReactMethod on the native modules thread, passing
// its arguments as JS does (numbers as Double, objects as ReadableMap) and, where the method takes
// one, a Promise whose value or rejection JS reads.
package com.facebook.react.bridge

import android.os.Handler
import android.os.HandlerThread
import com.facebook.react.ReactHost
import java.lang.reflect.InvocationTargetException

object JSBridge {
  private val nativeModulesThread = HandlerThread("mqt_native_modules").apply { start() }

  fun module(host: ReactHost, name: String): NativeModule =
    host.nativeModules[name] ?: throw IllegalArgumentException("no native module $name")

  /** The constants JS reads from module [name]. */
  fun constants(host: ReactHost, name: String): Map<String, Any?> =
    (module(host, name) as? ReactContextBaseJavaModule)?.constants.orEmpty()

  /**
   * Calls [method] of module [name] as JS does. A method without a Promise settles the returned
   * promise with null once it has run.
   */
  fun call(host: ReactHost, name: String, method: String, vararg args: Any?): JSCallPromise {
    val target = module(host, name)
    val m =
      target.javaClass.methods.singleOrNull {
        it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
      } ?: throw IllegalArgumentException("no @ReactMethod $method in $name")
    val promise = JSCallPromise()
    Handler(nativeModulesThread.looper).post {
      val types = m.parameterTypes
      try {
        val values = types.mapIndexed { i, t -> if (t == Promise::class.java) promise else fromJS(args.getOrNull(i), t) }
        m.invoke(target, *values.toTypedArray())
        if (Promise::class.java !in types) promise.resolve(null)
      } catch (e: InvocationTargetException) {
        promise.fail(e.targetException)
      } catch (e: Exception) {
        promise.fail(e)
      }
    }
    return promise
  }

  private fun fromJS(value: Any?, type: Class<*>): Any? =
    when {
      value == null -> null
      type == ReadableMap::class.java ->
        JavaOnlyMap.from((value as Map<*, *>).entries.associate { it.key.toString() to jsValue(it.value) })
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
      type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
      else -> value
    }

  /** A value inside a JS object: numbers arrive as Double, objects as ReadableMap. */
  private fun jsValue(value: Any?): Any? =
    when (value) {
      is Number -> value.toDouble()
      is Map<*, *> -> fromJS(value, ReadableMap::class.java)
      else -> value
    }
}

/** Thrown by [JSCallPromise.await] for a rejected promise (or a method that threw). */
class JSError(val code: String?, message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The JS side of one call: settled once, with a JS value or a [JSError]. */
class JSCallPromise : JSPromiseBase<JSError>(), Promise {
  override fun resolve(value: Any?) = settle(toJS(value), null)

  override fun reject(code: String?, message: String?) = settle(null, JSError(code, message))

  fun fail(e: Throwable) = settle(null, JSError(null, e.toString(), e))

  private fun toJS(value: Any?): Any? = if (value is JavaOnlyMap) value.toHashMap() else value
}
