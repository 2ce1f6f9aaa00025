// Stand-in for expo-modules-core's AppContext together with the part of the Expo app runtime that
// hosts the modules (no build of it can be had here). It builds the modules that
// expo-module.config.json lists, binds them to an Android Context and the current Activity, runs
// a function by its name with the values JS would pass (strings, numbers as Double, booleans,
// lists, null), hands each sendEvent to the app's listener, and calls the observing,
// activity-result and destroy handlers. Functions run on the calling thread.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import kotlin.reflect.KType
import org.json.JSONObject

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  config: File = File("expo-module.config.json"),
) {
  /** The app's event listener: module name, event name, body. */
  var onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  init {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
  }

  fun module(name: String): Module = modules.getValue(name).first

  /** Calls [function] as JS would: its result or resolved value, or throws what it threw or rejected with. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val promise = callAsync(module, function, *args)
    check(promise.settled) { "$function is still pending" }
    promise.error?.let { throw it }
    return promise.value
  }

  /** Calls [function] as JS would and gives its promise, which may settle later. */
  fun callAsync(module: String, function: String, vararg args: Any?): JsPromise {
    val fn = modules.getValue(module).second.functions.getValue(function)
    val promise = JsPromise()
    val takesPromise = fn.types.lastOrNull()?.classifier == Promise::class
    require(args.size == fn.types.size - (if (takesPromise) 1 else 0)) { "$function: wrong number of arguments" }
    val values = Array(fn.types.size) { i -> if (i < args.size) convert(args[i], fn.types[i]) else promise }
    try {
      val result = fn.body(values)
      if (!takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: Exception) {
      promise.fail(e)
    }
    return promise
  }

  private fun convert(value: Any?, type: KType): Any? = when (value) {
    is List<*> -> value.map { convert(it, type.arguments[0].type!!) }
    is Number -> when (type.classifier) {
      Int::class -> value.toInt()
      Long::class -> value.toLong()
      else -> value.toDouble()
    }
    else -> value
  }

  fun startObserving(module: String) = modules.getValue(module).second.onStartObserving()

  fun stopObserving(module: String) = modules.getValue(module).second.onStopObserving()

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { it.second.onActivityResult(currentActivity!!, payload) }
  }

  fun destroy() = modules.values.forEach { it.second.onDestroy() }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) =
    onEvent(modules.entries.first { it.value.first === module }.key, name, body)
}

/** A JS promise as the app sees it: settled once, with a value or an error. */
class JsPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var error: Exception? = null
    private set

  override fun resolve(value: Any?) {
    if (!settled) this.value = value
    settled = true
  }

  override fun reject(exception: CodedException) = fail(exception)

  internal fun fail(e: Exception) {
    if (!settled) error = e
    settled = true
  }
}
