// Stand-in for expo-modules-core's module definition DSL (no build of it can be had here): what a
// module offers JS, by name, with each function's argument types for the host to convert JS
// values to. A last argument of type Promise makes the function settle that promise itself.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class FunctionDefinition(val types: List<KType>, val body: (Array<Any?>) -> Any?)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  var name = ""
    private set
  val events = ArrayList<String>()
  val functions = HashMap<String, FunctionDefinition>()
  internal var onStartObserving: () -> Unit = {}
  internal var onStopObserving: () -> Unit = {}
  internal var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  internal var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types, body)
  }

  // The forms without arguments are not generic, so a lambda without parameters picks them over the
  // one-argument forms.
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, listOf()) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, listOf()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
}
