package com.zenratix.dashen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Alipay's payByOrderInfo over the real Alipay SDK. */
@RunWith(RobolectricTestRunner::class)
class AlipayTest {
  @Test
  fun payByOrderInfoNeedsAnActivityAndAnOrderAndResolvesTheSdksAnswer() {
    val alipay = expoModule("Alipay")
    val order = mapOf("orderInfo" to "app_id=2021000000000000&method=alipay.trade.app.pay&sign=x")
    assertEquals("ERR_NO_ACTIVITY", rejection { alipay.call("payByOrderInfo", order).settle() })

    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("ERR_BAD_ORDER_INFO", rejection { alipay.call("payByOrderInfo", mapOf("orderInfo" to " ")).settle() })

    // Robolectric's clock starts at boot, inside the SDK's 3 s guard against repeated payments,
    // so PayTask answers "5000" (repeated request) at once, without going to the network.
    assertEquals(
      mapOf("resultStatus" to "5000", "result" to "", "memo" to "重复请求"),
      alipay.call("payByOrderInfo", order).settle(),
    )
  }
}
