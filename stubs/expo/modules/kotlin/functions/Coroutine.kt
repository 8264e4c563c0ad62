// Stand-in for Expo's coroutine form of AsyncFunction: `AsyncFunction(name) Coroutine { .. }`
// runs a suspending body in the modules' coroutine scope, settling the call with its result.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionBuilder(@PublishedApi internal val definition: ModuleDefinitionBuilder, val name: String)

inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
  definition.run { addSuspend(name, listOf(t<P0>())) { body(it.arg(0)) } }

inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2, P3) -> R,
) = definition.run {
  addSuspend(name, listOf(t<P0>(), t<P1>(), t<P2>(), t<P3>())) { body(it.arg(0), it.arg(1), it.arg(2), it.arg(3)) }
}
