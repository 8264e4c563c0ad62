package dssy

import android.app.Activity
import android.widget.TextView
import com.zenratix.dashen.R
import com.zenratix.dashen.ui.activity.BindPhoneActivity
import com.zenratix.dashen.ui.activity.LoginActivity
import java.util.concurrent.Future

/**
 * One tick (a second) of the SMS-code countdown of LoginActivity (16) or BindPhoneActivity (15):
 * shows the seconds left on the send button; when none are left it stops its task, restores the
 * button's text and lets it be tapped again.
 */
class CountdownRunnable(private val activity: Activity, private val selector: Int) : Runnable {
    override fun run() = activity.runOnUiThread {
        when (selector) {
            16 -> with(activity as LoginActivity) {
                countdownSeconds = tick(mBinding.btnGetCode, countdownSeconds, countdownTask)
            }
            15 -> with(activity as BindPhoneActivity) {
                countdownSeconds = tick(mBinding.btnSendSmsCode, countdownSeconds, countdownTask)
            }
        }
    }

    private fun tick(button: TextView, seconds: Int, task: Future<*>?): Int {
        if (seconds > 0) {
            button.text = activity.getString(R.string.login_countdown, seconds)
            return seconds - 1
        }
        task?.cancel(false)
        button.text = activity.getString(R.string.login_get_code)
        button.isClickable = true
        return 60
    }
}
