// Stand-in for Expo's class definition DSL: Class(name, type) { AsyncFunction, Property } describes
// the JS class of a SharedObject that a module hands to JS; ModuleHolder.callMethod and
// getProperty(instance, name) use it as JS does on such an instance.
package expo.modules.kotlin.classcomponent

import expo.modules.kotlin.modules.FunctionComponent
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class ClassComponent(val name: String, val type: Class<*>) {
  val functions = linkedMapOf<String, FunctionComponent>()
  val properties = linkedMapOf<String, (Any) -> Any?>()
}

/** A class's functions take the instance as their first argument. */
@OptIn(ExperimentalStdlibApi::class)
class ClassComponentBuilder<T : Any>(@PublishedApi internal val component: ClassComponent) {
  @PublishedApi internal inline fun <reified P> t(): Type = typeOf<P>().javaType

  @Suppress("UNCHECKED_CAST")
  @PublishedApi internal fun <P> Array<Any?>.arg(i: Int): P = this[i] as P

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) {
    val types = listOf(t<P0>(), t<P1>(), t<P2>(), t<P3>(), t<P4>(), t<P5>())
    component.functions[name] = FunctionComponent(name, types, true, {
      body(it.arg(0), it.arg(1), it.arg(2), it.arg(3), it.arg(4), it.arg(5))
    })
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified R> Property(name: String, crossinline getter: (T) -> R) {
    component.properties[name] = { getter(it as T) }
  }
}
