// Part of the React Native stand-in (and the Expo host stand-in built on it): the JS side of a
// promise, settled once with a value or an error, that a caller waits for.
package com.facebook.react.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class JSPromiseBase<E : Throwable> {
  private val settled = CountDownLatch(1)
  @Volatile private var result: Any? = null
  @Volatile var error: E? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  @Synchronized
  protected fun settle(value: Any?, error: E?) {
    if (isSettled) return
    result = value
    this.error = error
    settled.countDown()
  }

  /**
   * Waits for the promise, calling [idle] between waits (a caller on the main thread passes what
   * runs its queued work), and returns its value or throws its rejection.
   */
  fun await(timeoutMs: Long = 10_000, idle: () -> Unit = {}): Any? {
    val end = System.currentTimeMillis() + timeoutMs
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      check(System.currentTimeMillis() < end) { "promise not settled in $timeoutMs ms" }
      idle()
    }
    error?.let { throw it }
    return result
  }
}
