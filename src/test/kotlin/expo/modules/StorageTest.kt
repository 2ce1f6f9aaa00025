/*
 * Drives the VishcoStorage module through the test host with the arguments JS would pass. It
 * stores two items, reads one back, and checks that a missing key gives null. It then checks that
 * the single .db file on disk lacks the plain value. A new host on the same Device reads the value
 * back, and removing a key twice leaves only the other key.
 */
package expo.modules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
  @Test
  fun keyValueStoreSealsAtRestAndSurvivesANewInstance() {
    val device = Device("kv")
    val app = host(device)
    app.call("VishcoStorage", "setItem", "token", "secret-value-123")
    app.call("VishcoStorage", "setItem", "user", "alice")
    assertEquals("secret-value-123", app.call("VishcoStorage", "getItem", "token"))
    assertNull(app.call("VishcoStorage", "getItem", "absent"))
    val file = device.filesDir.listFiles()!!.single { it.name.endsWith(".db") }
    // ISO_8859_1 maps each byte to one char, so this is a plain byte search for the value's text.
    assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("secret-value"))

    // Another store opened in between, then a new module instance reads the file back.
    host(Device("other")).call("VishcoStorage", "getAllKeys")
    val again = host(device)
    assertEquals("secret-value-123", again.call("VishcoStorage", "getItem", "token"))
    again.call("VishcoStorage", "removeItem", "token")
    again.call("VishcoStorage", "removeItem", "token")
    assertEquals(listOf("user"), again.call("VishcoStorage", "getAllKeys"))
  }
}
