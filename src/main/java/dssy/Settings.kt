/*
 * Declares how a screen hears of the signed-in user, and routes the settings rows' taps by a
 * selector fixed at construction. Each tap reads the activity's user view model at that moment, so
 * the account row acts on whoever is signed in when tapped. Log off waits on a confirm dialog
 * whose callback calls the view model, while log out acts at once.
 */
package dssy

import android.view.View
import com.zenratix.dashen.R
import com.zenratix.dashen.entity.User
import com.zenratix.dashen.ui.activity.BindPhoneActivity
import com.zenratix.dashen.ui.activity.LoginActivity
import com.zenratix.dashen.ui.activity.SettingsActivity
import com.zenratix.dashen.ui.activity.WebActivity

/** A screen that shows the signed-in user (null: nobody). */
interface UserInfoListener {
    fun showUserInfo(userInfo: User?)

    fun onEvent(`object`: Any?)
}

/**
 * SettingsActivity's rows. Selectors: 0 account (login when nobody is signed in, binding a phone
 * when the user has none), 1 privacy policy, 2 log off (after a confirm), 3 log out.
 */
class SettingsClickListener(private val activity: SettingsActivity, private val selector: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val userViewModel = activity.userViewModel
        when (selector) {
            0 -> {
                // When a user is signed in and has a non-empty masked phone, the account row does
                // nothing.
                val user = userViewModel.userInfoLiveData.value
                if (user == null) {
                    LoginActivity.start(activity)
                } else if (user.maskPhone.isNullOrEmpty()) {
                    BindPhoneActivity.Companion.start(activity)
                }
            }
            1 -> WebActivity.companion.start(activity, activity.getString(R.string.url_privacy_policy))
            2 -> {
                val dialog = ConfirmDialog(activity)
                dialog.setTitleText(activity.getString(R.string.text_reminder))
                dialog.setMessageText(activity.getString(R.string.settings_log_off_confirm))
                dialog.setNegativeText(activity.getString(R.string.text_cancel))
                dialog.setPositiveText(activity.getString(R.string.settings_log_off))
                // The log off request starts only on confirm. Success closes the settings screen,
                // and a failure shows its error as a toast and leaves the screen open.
                dialog.listener = DialogCallback {
                    userViewModel.logOff({ activity.finish() }) { activity.showErrorToast(it) }
                }
                dialog.show()
            }
            3 -> {
                // Unlike log off, there is no confirm, and the screen closes as soon as this call
                // returns.
                userViewModel.logOut()
                activity.finish()
            }
            else -> throw IllegalArgumentException("selector $selector")
        }
    }
}
