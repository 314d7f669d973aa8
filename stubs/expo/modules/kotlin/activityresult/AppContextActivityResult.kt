// Stand-in for Expo's activity result API (expo-modules-core): the launcher starts the contract's
// intent from the current activity and suspends until AppContext gets that activity's result.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
  private val requestCode: Int,
) {
  suspend fun launch(input: I): O = suspendCoroutine { continuation ->
    val activity = appContext.currentActivity ?: throw IllegalStateException("no current activity")
    appContext.pendingResults[requestCode] = { resultCode, data ->
      continuation.resume(contract.parseResult(input, resultCode, data))
    }
    activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
  }
}
