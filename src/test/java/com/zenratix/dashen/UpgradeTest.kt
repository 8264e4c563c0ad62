package com.zenratix.dashen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** UpgradeModule, as JS calls it, on a device without Bugly's upgrade info or a store. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
  @Test
  fun versionInfoUpgradeAndAppStore() {
    // Bugly Beta has no upgrade info yet, so no latest version is given
    assertEquals(mapOf("flavor" to "yyb", "current_version_name" to "2.2.9"), jsCall("UpgradeModule", "getVersionInfo").settle())
    jsCall("UpgradeModule", "upgradeApp").settle()

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    jsCall("UpgradeModule", "openAppStore").settle()
    assertEquals("您的手机可能没有安装应用商店", ShadowToast.getTextOfLatestToast())
  }
}
