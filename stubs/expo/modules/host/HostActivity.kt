// Stand-in for the app's activity that hosts Expo's module runtime: it hands its activity results
// to the AppContext, as the app's React activity does.
package expo.modules.host

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext

class HostActivity : Activity() {
  var appContext: AppContext? = null

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    appContext?.onActivityResult(requestCode, resultCode, data)
  }
}
