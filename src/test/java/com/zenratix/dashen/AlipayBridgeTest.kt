package com.zenratix.dashen

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The bridge's Alipay.pay, as JS calls it, through Alipay's SDK. */
@RunWith(RobolectricTestRunner::class)
class AlipayBridgeTest {
  @Test
  fun payHandsTheSdkResultToJsAndNeedsAnActivity() {
    // with no activity, Alipay's PayTask throws on the pay thread and the promise is never settled
    val thrown = CompletableFuture<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.complete(e) }
    try {
      val unsettled = jsCall("Alipay", "pay", "app_id=1")
      assertTrue(thrown.get(10, TimeUnit.SECONDS) is NullPointerException)
      assertTrue(runCatching { unsettled.settle(500) }.exceptionOrNull() is IllegalStateException)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    Robolectric.buildActivity(MainActivity::class.java).setup()
    val result = jsCall("Alipay", "pay", "app_id=1").settle() as Map<*, *>
    assertEquals(setOf("resultStatus", "result", "memo"), result.keys)
  }
}
