// Stand-in for Expo's Module: a native module described by its definition, sending events to JS.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JSValues

abstract class Module {
  @PublishedApi internal var holder: expo.modules.kotlin.ModuleHolder? = null

  val appContext: AppContext
    get() = requireNotNull(holder) { "the module is not registered" }.appContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = null) {
    holder?.emit(name, JSValues.toJS(body) as Map<String, Any?>?)
  }

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    holder?.emit(name, JSValues.toJS(body) as Map<String, Any?>?)
  }
}
