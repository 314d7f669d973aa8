// Stand-in for Expo's module base class (expo-modules-core); see AppContext for the host side.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener(this, name, body)
  }
}
