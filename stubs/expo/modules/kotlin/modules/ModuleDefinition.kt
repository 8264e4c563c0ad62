// Stand-in for Expo's module definition DSL: Name, Events, Constants, Property, Function,
// AsyncFunction (0..8 arguments, a trailing Promise settles it by hand) and lifecycle blocks.
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.classcomponent.ClassComponent
import expo.modules.kotlin.classcomponent.ClassComponentBuilder
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.views.ViewComponent
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

/**
 * Only two lifecycle events exist here. Expo's EventName also covers module creation, the activity
 * going to the background or being destroyed, new intents and others, which this builder cannot
 * listen for.
 */
enum class EventName {
  MODULE_DESTROY,
  ACTIVITY_ENTERS_FOREGROUND,
}

/** A function JS calls: its argument types and a body over the converted arguments. */
class FunctionComponent(
  val name: String,
  val argTypes: List<Type>,
  val isAsync: Boolean,
  val body: (Array<Any?>) -> Any?,
  /** The body of a Coroutine function, run in the modules' coroutine scope instead of [body]. */
  val suspendBody: (suspend (Array<Any?>) -> Any?)? = null,
) {
  var queue = Queues.DEFAULT

  /** True when the last argument is the Promise that the body settles itself. */
  val takesPromise: Boolean
    get() = argTypes.lastOrNull() == Promise::class.java

  fun runOnQueue(queue: Queues): FunctionComponent = apply { this.queue = queue }
}

class PropertyComponent(val name: String) {
  var getter: (() -> Any?)? = null

  fun get(body: () -> Any?): PropertyComponent = apply { getter = body }
}

class ModuleDefinitionData(
  val name: String,
  val constants: () -> Map<String, Any?>,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  val properties: Map<String, PropertyComponent>,
  val listeners: Map<EventName, List<() -> Unit>>,
  val classes: Map<String, ClassComponent> = emptyMap(),
  val views: List<ViewComponent> = emptyList(),
  val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit> = emptyList(),
  val activityContracts: List<AppContextActivityResultCaller.() -> Unit> = emptyList(),
)

@OptIn(ExperimentalStdlibApi::class)
class ModuleDefinitionBuilder(@PublishedApi internal val module: Module) {
  private var name: String = module.javaClass.simpleName
  private val constants = mutableListOf<() -> Map<String, Any?>>()
  private val events = mutableListOf<String>()
  @PublishedApi internal val functions = linkedMapOf<String, FunctionComponent>()
  private val properties = linkedMapOf<String, PropertyComponent>()
  private val listeners = mutableMapOf<EventName, MutableList<() -> Unit>>()
  private val classes = linkedMapOf<String, ClassComponent>()
  private val views = mutableListOf<ViewComponent>()
  private val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private val activityContracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()

  fun build() =
    ModuleDefinitionData(
      name,
      { constants.fold(emptyMap()) { all, c -> all + c() } },
      events,
      functions,
      properties,
      listeners,
      classes,
      views,
      activityResultListeners,
      activityContracts,
    )

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Constants(body: () -> Map<String, Any?>) {
    constants += body
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants += { pairs.toMap() }
  }

  /**
   * Only a getter can be attached here; Expo's property definition also takes a setter through
   * set.
   */
  fun Property(name: String): PropertyComponent = PropertyComponent(name).also { properties[name] = it }

  fun OnDestroy(body: () -> Unit) = listen(EventName.MODULE_DESTROY, body)

  fun OnActivityEntersForeground(body: () -> Unit) = listen(EventName.ACTIVITY_ENTERS_FOREGROUND, body)

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners += body
  }

  /** Registers activity-result contracts; the body runs once the module is registered. */
  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts += body
  }

  fun <T : Any> Class(name: String, type: KClass<T>, body: ClassComponentBuilder<T>.() -> Unit) {
    classes[name] = ClassComponent(name, type.java).also { ClassComponentBuilder<T>(it).body() }
  }

  fun <T : View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewComponent(type.java).also { ViewDefinitionBuilder<T>(it).body() }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  private fun listen(event: EventName, body: () -> Unit) {
    listeners.getOrPut(event) { mutableListOf() } += body
  }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<Type>, body: (Array<Any?>) -> Any?) =
    FunctionComponent(name, types, async, body).also { functions[name] = it }

  @PublishedApi
  internal fun addSuspend(name: String, types: List<Type>, body: suspend (Array<Any?>) -> Any?) =
    FunctionComponent(name, types, true, {}, body).also { functions[name] = it }

  @PublishedApi internal inline fun <reified T> t(): Type = typeOf<T>().javaType

  @Suppress("UNCHECKED_CAST")
  @PublishedApi internal fun <T> Array<Any?>.arg(i: Int): T = this[i] as T

  /**
   * Function overloads end at three arguments and AsyncFunction at five here, while Expo's builder
   * declares both up to eight.
   */
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, false, listOf()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(t<P0>())) { body(it.arg(0)) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(t<P0>(), t<P1>())) { body(it.arg(0), it.arg(1)) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, false, listOf(t<P0>(), t<P1>(), t<P2>())) { body(it.arg(0), it.arg(1), it.arg(2)) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, true, listOf()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(t<P0>())) { body(it.arg(0)) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, true, listOf(t<P0>(), t<P1>())) { body(it.arg(0), it.arg(1)) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(t<P0>(), t<P1>(), t<P2>())) { body(it.arg(0), it.arg(1), it.arg(2)) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) =
    add(name, true, listOf(t<P0>(), t<P1>(), t<P2>(), t<P3>())) {
      body(it.arg(0), it.arg(1), it.arg(2), it.arg(3))
    }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) =
    add(name, true, listOf(t<P0>(), t<P1>(), t<P2>(), t<P3>(), t<P4>())) {
      body(it.arg(0), it.arg(1), it.arg(2), it.arg(3), it.arg(4))
    }
}
