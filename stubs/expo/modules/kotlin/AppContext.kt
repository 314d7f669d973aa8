// Stand-in for Expo's module runtime (expo-modules-core): the host side that registers modules,
// calls their functions by name with JavaScript values, carries their events and activity results,
// and destroys them. The real runtime needs React Native and cannot run here.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null) {
  // Stands for the JavaScript side that receives each module's events.
  var eventListener: (module: Module, event: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> }

  private val modules = LinkedHashMap<String, ModuleDefinitionBuilder>()
  internal val pendingResults = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()
  private var contractCount = 0

  fun registerModule(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
    definition.activityContracts.forEach { it(this) }
  }

  // A sync function gives back its value; an async one a future that completes with the body's
  // value or fails with its exception, as a JavaScript promise would.
  fun call(moduleName: String, functionName: String, vararg args: Any?): Any? {
    val definition = modules[moduleName] ?: throw IllegalArgumentException("no module $moduleName")
    val function = definition.functions[functionName]
      ?: throw IllegalArgumentException("no function $moduleName.$functionName")
    return function(args.toList())
  }

  fun <I, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>
  ): AppContextActivityResultLauncher<I, O> = AppContextActivityResultLauncher(this, contract, ++contractCount)

  // The host activity forwards its results here.
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }

  fun destroy() {
    modules.values.forEach { definition -> definition.onDestroy.forEach { it() } }
    modules.clear()
  }
}
