// Stand-in for Expo's view definition DSL: View(type) { Events, Prop, OnViewDestroys, GroupView },
// kept as a ViewComponent from which ModuleHolder.createView builds a view as JS renders it.
package expo.modules.kotlin.views

import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class PropComponent(val name: String, val type: Type, val setter: (View, Any?) -> Unit)

class ViewComponent(val type: Class<out View>) {
  val events = mutableListOf<String>()
  val props = linkedMapOf<String, PropComponent>()
  var onDestroy: ((View) -> Unit)? = null
  var isGroupView = false
}

/**
 * Empty in this stub, so GroupView only sets isGroupView, whereas Expo's builder records how child
 * views are added, counted and removed.
 */
class GroupViewDefinitionBuilder<T : ViewGroup>

@OptIn(ExperimentalStdlibApi::class)
class ViewDefinitionBuilder<T : View>(@PublishedApi internal val component: ViewComponent) {
  fun Events(vararg names: String) {
    component.events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    component.props[name] = PropComponent(name, typeOf<P>().javaType) { view, value -> body(view as T, value as P) }
  }

  @Suppress("UNCHECKED_CAST")
  fun OnViewDestroys(body: (T) -> Unit) {
    component.onDestroy = { body(it as T) }
  }

  fun <V : ViewGroup> GroupView(body: GroupViewDefinitionBuilder<V>.() -> Unit) {
    component.isGroupView = true
    GroupViewDefinitionBuilder<V>().body()
  }
}
