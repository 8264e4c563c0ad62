/*
 * Runs a signed-in session against a local BackendServer whose URL is passed to the app as a
 * system property before the view model is fetched. signIn requests a code, waits until the server
 * has recorded it, then signs in with that code. A new SettingsActivity is built after each
 * sign-in so it reads the current user. Log-out is checked by the cleared user and the hidden
 * log-off row. Log-off is confirmed in a ConfirmDialog and checked by the server's empty user
 * store.
 */
package com.zenratix.dashen

import android.view.View
import backend.BackendServer
import com.zenratix.dashen.ui.activity.SettingsActivity
import dssy.AppComponent
import dssy.AppInjector
import dssy.ConfirmDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Settings: the signed-in user from the backend stand-in, then log out and log off. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
  /**
   * The screen masks all but the first three and last four digits, so this number must show as
   * 138****5678.
   */
  private val phone = "13812345678"

  @Test
  fun settingsShowsTheUserThenLogsOutAndLogsOff() {
    BackendServer().use { server ->
      System.setProperty(AppComponent.BACKEND_URL, server.url)
      val users = AppInjector.component.userViewModelProvider.get()
      fun signIn() {
        users.sendCode(phone, null)
        // Waits until the server holds a code for this phone before reading it.
        idleUntil { server.sentCodes.containsKey(phone) }
        runBlocking { users.phoneSignIn(phone, server.sentCodes.getValue(phone)) }
      }

      signIn()
      val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
      assertEquals(users.userInfoLiveData.value!!.uid, settings.mBinding.tvUid.text)
      assertEquals("138****5678", settings.mBinding.tvPhoneNum.text)
      assertEquals(settings.getString(R.string.settings_vip_none), settings.mBinding.tvVipExpireTime.text)
      settings.mBinding.flSettingsLogOut.performClick()
      assertTrue(settings.isFinishing)
      assertNull(users.userInfoLiveData.value)
      val signedOut = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
      assertEquals(View.GONE, signedOut.mBinding.flSettingsLogOff.visibility)

      signIn()
      val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
      again.mBinding.flSettingsLogOff.performClick()
      (ShadowDialog.getLatestDialog() as ConfirmDialog).binding.tvDcPositive.performClick()
      idleUntil { again.isFinishing }
      assertTrue(server.users.isEmpty())
      assertNull(users.userInfoLiveData.value)
    }
  }
}
