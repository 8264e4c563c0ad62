// Stand-in for Expo's EventDispatcher: a view's event property (`val onX by EventDispatcher<T>()`);
// calling it sends the event to JS, here recorded by the module that defines the view
// (ModuleHolder.viewEvents).
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ViewEventCallback<T>(private val name: String, private val view: View) {
  operator fun invoke(arg: T) {
    val appContext = (view as ExpoView).appContext
    appContext.registry.holderForView(view).emitViewEvent(view, name, arg)
  }
}

class ViewEventDelegate<T> : ReadOnlyProperty<View, ViewEventCallback<T>> {
  override fun getValue(thisRef: View, property: KProperty<*>) = ViewEventCallback<T>(property.name, thisRef)
}

fun <T> EventDispatcher(): ViewEventDelegate<T> = ViewEventDelegate()

/** The untyped form: the event's body is a map. */
@JvmName("MapEventDispatcher")
fun EventDispatcher(): ViewEventDelegate<Map<String, Any>> = ViewEventDelegate()
