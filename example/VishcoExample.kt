package example

import androidkeystore.AndroidKeyStoreProvider
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plays the Expo app's part under Robolectric: builds the modules and calls them as the app's JS would. */
@RunWith(RobolectricTestRunner::class)
class VishcoExample {
  @Test
  fun run() {
    AndroidKeyStoreProvider.install()
    val app = AppContext(RuntimeEnvironment.getApplication())
    app.call("VishcoStorage", "setItem", "greeting", "hello from JS")
    println("getItem(greeting) -> " + app.call("VishcoStorage", "getItem", "greeting"))
    println("getAllKeys() -> " + app.call("VishcoStorage", "getAllKeys"))
    println("e2eNewCode() -> " + app.call("VishcoStorage", "e2eNewCode"))
    println("vibrate([0, 80, 40, 80]) -> " + app.call("VishcoHaptics", "vibrate", listOf(0.0, 80.0, 40.0, 80.0)))
  }
}
