package dssy

import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.zenratix.dashen.ui.activity.MainActivity
import com.zenratix.dashen.ui.activity.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * The start once the user protocol is agreed to: signs in with a kept token, registers with
 * WeChat, then opens the main screen and closes the splash. ([completion] is unused: the task is
 * started through launch.)
 */
class SplashStartTask(private val activity: SplashActivity, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val component = AppInjector.component
        component.userViewModelProvider.get()
        component.wxApiProvider.get()
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}

/** Agreeing to the user protocol runs the start task. */
class ProtocolAgreeListener(private val activity: SplashActivity) : DialogCallback {
    override fun onConfirm() {
        activity.lifecycleScope.launch(block = SplashStartTask(activity, null))
    }
}

/** The back key does nothing while the splash screen starts the app. */
class SplashBackPressedCallback(activity: SplashActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
    }
}
