// Stand-in for Expo's activity-result API: a module registers a contract in
// RegisterActivityContracts and gets a launcher whose suspending launch() starts the contract's
// activity from the current activity (through its ActivityResultRegistry) and returns the parsed
// result.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

/** Gets a result whose launching call is gone. */
fun interface AppContextActivityResultFallbackCallback<I, O> {
  fun onActivityResult(input: I, result: O)
}

class AppContextActivityResultCaller(private val appContext: AppContext) {
  fun <I, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallbackCallback: AppContextActivityResultFallbackCallback<I, O>,
  ) = AppContextActivityResultLauncher(appContext, contract, fallbackCallback)
}

class AppContextActivityResultLauncher<I, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
  private val fallbackCallback: AppContextActivityResultFallbackCallback<I, O>,
) {
  suspend fun launch(input: I): O =
    withContext(Dispatchers.Main) {
      val activity = appContext.currentActivity as? ComponentActivity
        ?: throw CodedException("ERR_MISSING_ACTIVITY", "no current activity", null)
      suspendCancellableCoroutine { cont ->
        lateinit var launcher: ActivityResultLauncher<I>
        val adapter = object : ActivityResultContract<I, O>() {
          override fun createIntent(context: Context, input: I) = contract.createIntent(context, input)

          override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(input, resultCode, intent)
        }
        // The launch registers on the current activity's registry and unregisters once the result
        // arrives, so nothing survives the activity being recreated. The fallback here runs only
        // when the awaiting coroutine is no longer active. Expo's registry keeps launches across
        // activity recreation and hands those results to the fallback.
        launcher = activity.activityResultRegistry.register("expo.activityresult.${UUID.randomUUID()}", adapter) { result ->
          launcher.unregister()
          if (cont.isActive) cont.resume(result) else fallbackCallback.onActivityResult(input, result)
        }
        try {
          launcher.launch(input)
        } catch (e: Exception) {
          launcher.unregister()
          throw e
        }
      }
    }
}
