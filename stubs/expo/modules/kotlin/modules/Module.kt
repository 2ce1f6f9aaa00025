// Stand-in for expo-modules-core's Module (no build of it can be had here): the base class of a
// native module, bound by the host (AppContext) and handing its events to it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}
