// Part of the Expo host stand-in: the registered modules by JS name, and the JS side of a call:
// arguments converted as JS passes them, the promise's value or rejection, the events sent.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.JSPromiseBase
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.EventName
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.sharedobjects.SharedObject
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

class ModuleRegistry(private val appContext: AppContext) {
  private val holders = linkedMapOf<String, ModuleHolder>()

  val names: Set<String>
    get() = holders.keys

  fun register(module: Module) {
    val holder = ModuleHolder(module, appContext)
    holders[holder.name] = holder
  }

  fun getModule(name: String): ModuleHolder =
    holders[name] ?: throw IllegalArgumentException("no module named $name")

  fun post(event: EventName) = holders.values.forEach { it.post(event) }

  fun postActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    holders.values.forEach { holder -> holder.definition.activityResultListeners.forEach { it(activity, payload) } }

  /** The module that defines [view]'s type. */
  fun holderForView(view: View): ModuleHolder =
    holders.values.first { holder -> holder.definition.views.any { it.type.isInstance(view) } }
}

/** One event a module sent to JS. */
data class SentEvent(val name: String, val body: Map<String, Any?>?)

/** One event a module's view sent to JS. */
data class ViewEvent(val view: View, val name: String, val body: Any?)

class ModuleHolder(val module: Module, val appContext: AppContext) {
  init {
    module.holder = this
  }

  val definition = module.definition()
  val name: String = definition.name
  val events = CopyOnWriteArrayList<SentEvent>()
  val viewEvents = CopyOnWriteArrayList<ViewEvent>()

  init {
    definition.activityContracts.forEach { AppContextActivityResultCaller(appContext).it() }
  }

  val constants: Map<String, Any?>
    get() = JSValues.toJS(definition.constants()) as Map<String, Any?>

  fun getProperty(name: String): Any? =
    JSValues.toJS(requireNotNull(definition.properties[name]?.getter) { "no property $name" }())

  internal fun emit(name: String, body: Map<String, Any?>?) {
    events += SentEvent(name, body)
  }

  internal fun emitViewEvent(view: View, name: String, body: Any?) {
    viewEvents += ViewEvent(view, name, JSValues.toJS(body))
  }

  /** Reads a property of a class instance that this module handed to JS. */
  fun getProperty(instance: Any, name: String): Any? =
    JSValues.toJS(requireNotNull(classOf(instance).properties[name]) { "no property $name" }(instance))

  /** Calls a function of a class instance that this module handed to JS. */
  fun callMethod(instance: Any, name: String, vararg args: Any?): JSPromise =
    invoke(requireNotNull(classOf(instance).functions[name]) { "no function $name" }, arrayOf(instance, *args))

  /** JS lets go of a shared object. */
  fun release(instance: SharedObject) = instance.sharedObjectDidRelease()

  private fun classOf(instance: Any) = definition.classes.values.first { it.type.isInstance(instance) }

  /** Renders this module's view of [type] with [props], as JS mounts it (on the main thread). */
  fun <T : View> createView(type: Class<T>, props: Map<String, Any?>): T {
    val component = definition.views.first { it.type == type }
    val context: Context = appContext.currentActivity ?: requireNotNull(appContext.reactContext)
    val view = type.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
    for ((name, value) in props) {
      val prop = requireNotNull(component.props[name]) { "no prop $name" }
      prop.setter(view, JSValues.fromJS(value, prop.type))
    }
    return view
  }

  /** JS unmounts [view]. */
  fun destroyView(view: View) = definition.views.first { it.type.isInstance(view) }.onDestroy?.invoke(view)

  internal fun post(event: EventName) = definition.listeners[event]?.forEach { it() }

  /** Calls a function as JS does; a synchronous Function settles before this returns. */
  fun call(name: String, vararg args: Any?): JSPromise {
    val function = requireNotNull(definition.functions[name]) { "no function $name in ${this.name}" }
    return invoke(function, args)
  }

  private fun invoke(function: FunctionComponent, args: Array<out Any?>): JSPromise {
    val promise = JSPromise()
    function.suspendBody?.let { body ->
      appContext.modulesQueueScope.launch {
        try {
          promise.resolve(body(Array(function.argTypes.size) { JSValues.fromJS(args.getOrNull(it), function.argTypes[it]) }))
        } catch (e: CodedException) {
          promise.reject(e)
        } catch (e: Throwable) {
          promise.reject(CodedException(e.message, e))
        }
      }
      return promise
    }
    val run = Runnable {
      try {
        val types = function.argTypes
        val values = arrayOfNulls<Any?>(types.size)
        val jsCount = if (function.takesPromise) types.size - 1 else types.size
        for (i in 0 until jsCount) values[i] = JSValues.fromJS(args.getOrNull(i), types[i])
        if (function.takesPromise) {
          values[jsCount] = promise
          function.body(values)
        } else {
          promise.resolve(function.body(values))
        }
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Throwable) {
        promise.reject(CodedException(e.message, e))
      }
    }
    when {
      !function.isAsync -> run.run()
      function.queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      else -> appContext.modulesQueue.execute(run)
    }
    return promise
  }
}

/** The JS side of a promise: settled once, with a JS value or a CodedException. */
class JSPromise : JSPromiseBase<CodedException>(), Promise {
  override fun resolve(value: Any?) = settle(JSValues.toJS(value), null)

  override fun reject(code: String, message: String?, cause: Throwable?) =
    settle(null, CodedException(code, message, cause))

  override fun reject(exception: CodedException) = settle(null, exception)
}
