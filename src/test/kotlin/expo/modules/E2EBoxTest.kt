/*
 * Drives end-to-end encryption in VishcoStorage between two simulated devices, a and b. Pairing by
 * a shared code leaves a key per couple id, which then seals text, single vault files and
 * multipart files. pair runs the three steps (A initiates, B responds, A completes) and must
 * precede any seal or open on that couple id. The box test instead uses device cards: a sender
 * seals a message and a file for recipients listed by encPub, and only the named device with the
 * matching kind can open them.
 */
package expo.modules

import expo.modules.kotlin.AppContext
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class E2EBoxTest {
  private val devA = Device("e2e-a")
  private val devB = Device("e2e-b")
  private val a = host(devA)
  private val b = host(devB)

  private fun AppContext.s(fn: String, vararg args: Any?) = call("VishcoStorage", fn, *args)

  /** A initiates with [code], B responds with [codeB]; gives A's confirmB and B's expectConfirmB. */
  private fun pair(couple: String, code: String, codeB: String = code): Pair<Any?, String?> {
    // A's initiate output pB is B's respond input; B's reply map carries pA, confirmA and
    // wrappedKey for A's complete call.
    val pB = a.s("e2eInitiate", code, "ctx-1")
    val r = b.s("e2eRespond", codeB, "ctx-1", couple, pB) as Map<String, String>
    return a.s("e2eComplete", couple, r["pA"], r["confirmA"], r["wrappedKey"]) to r["expectConfirmB"]
  }

  /** A vault file on [app]'s device holding [bytes]. */
  private fun vaultFile(app: AppContext, dev: Device, name: String, bytes: ByteArray): String {
    // Writes the plaintext to cache, then encryptFile with true as its last argument moves it into
    // an encrypted file under filesDir, whose path is returned.
    val plain = File(dev.cacheDir, "$name.plain").apply { writeBytes(bytes) }
    val path = File(dev.filesDir, "$name.enc").absolutePath
    app.s("encryptFile", "file://$plain", path, true)
    return path
  }

  private fun read(app: AppContext, path: String) =
    Base64.getDecoder().decode(app.s("readDecryptedBase64", path) as String)

  @Test
  fun pairing() {
    val code = a.s("e2eNewCode") as String
    assertTrue(code.matches(Regex("[2-9A-HJ-NP-Z]{8}")))
    val (confirmB, expect) = pair("c1", code)
    assertEquals(expect, confirmB)
    assertTrue(a.s("e2eHasKey", "c1") as Boolean)
    assertTrue(b.s("e2eHasKey", "c1") as Boolean)
    assertFalse(a.s("e2eHasKey", "c2") as Boolean)
    assertFalse(a.s("e2eHasPending") as Boolean)
    a.s("e2eForget")
    assertFalse(a.s("e2eHasKey", "c1") as Boolean)

    // Codes that differ in the last character make A's complete return null, and no key is stored
    // for c3.
    assertNull(pair("c3", "ABCDEFGH", "ABCDEFGJ").first)
    assertFalse(a.s("e2eHasKey", "c3") as Boolean)
    // An initiate without a response leaves a pending handshake until e2eCancelPending drops it.
    a.s("e2eInitiate", code, "ctx-2")
    assertTrue(a.s("e2eHasPending") as Boolean)
    a.s("e2eCancelPending")
    assertFalse(a.s("e2eHasPending") as Boolean)
  }

  @Test
  fun text() {
    pair("t1", "23456789")
    val blob = a.s("e2eSealText", "t1", "привет, B") as String
    assertEquals("привет, B", b.s("e2eOpenText", "t1", blob))
    // Bumping the final byte of the decoded blob must make opening return null, as must opening
    // under a couple id with no key.
    val raw = Base64.getDecoder().decode(blob).also { it[it.size - 1] = (it.last() + 1).toByte() }
    assertNull(b.s("e2eOpenText", "t1", Base64.getEncoder().encodeToString(raw)))
    assertNull(b.s("e2eOpenText", "t2", blob))
  }

  @Test
  fun files() {
    pair("f1", "QRSTUVWX")
    val small = "a small photo".toByteArray()
    val sealed = a.s("e2eSealVaultFile", "f1", "file://" + vaultFile(a, devA, "small", small))
    val got = File(devB.filesDir, "got.enc").absolutePath
    assertTrue(b.s("e2eOpenToVaultFile", "f1", sealed, "file://$got") as Boolean)
    assertArrayEquals(small, read(b, got))

    // Size is twice 3,144,704 plus 10 bytes, which the next assertion expects to be sealed as
    // three parts.
    val big = ByteArray(3_144_704 * 2 + 10) { (it % 251).toByte() }
    val sent = a.s("e2eSealFileParts", "f1", vaultFile(a, devA, "big", big), "m1") as List<String>
    assertEquals(3, sent.size)
    val parts = sent.mapIndexed { i, p ->
      val to = File(devB.cacheDir, "in/m1-$i").absolutePath
      b.s("e2eStorePart", to, Base64.getEncoder().encodeToString(File(p).readBytes()))
      to
    }
    val dest = File(devB.filesDir, "big.enc").absolutePath
    // Parts in reverse order are rejected; in their sent order they decrypt to the original bytes,
    // and afterward none of the received part files remain.
    assertFalse(b.s("e2eOpenPartsToVault", "f1", parts.reversed(), "m1", dest) as Boolean)
    assertTrue(b.s("e2eOpenPartsToVault", "f1", parts, "m1", dest) as Boolean)
    assertArrayEquals(big, read(b, dest))
    assertTrue(parts.none { File(it).exists() })
  }

  @Test
  fun box() {
    // boxDevice returns the same JSON card on repeated calls, with encPub and sigPub keys.
    val cardA = JSONObject(a.s("boxDevice") as String)
    val cardB = JSONObject(b.s("boxDevice") as String)
    assertEquals(cardB.toString(), b.s("boxDevice"))
    assertTrue(cardA.has("sigPub"))
    val recipients = "[{\"user\":\"ub\",\"device\":\"db\",\"encPub\":\"${cardB.getString("encPub")}\"}]"
    val photo = "photo bytes".toByteArray()
    val box = JSONObject(
      a.s("boxSeal", "msg", "ua", "da", "hi B", recipients, vaultFile(a, devA, "photo", photo)) as String,
    )
    val env = box.getJSONArray("envelopes").getJSONObject(0)
    assertEquals("db", env.getString("to_device"))
    // The descriptor B needs to open: kind, sender ids and sender encPub, B's own ids, and the
    // envelope addressed to db.
    val from = JSONObject()
      .put("kind", "msg").put("fromUser", "ua").put("fromDevice", "da")
      .put("senderEncPub", cardA.getString("encPub"))
      .put("myUser", "ub").put("myDevice", "db").put("envelope", env.getString("data"))
    val payload = box.getString("payload")
    val parts = (0 until box.getJSONArray("parts").length()).map { box.getJSONArray("parts").getString(it) }
    val dest = File(devB.filesDir, "photo.enc").absolutePath

    // A third device and a changed kind both fail to open, giving null for text and false for
    // parts.
    val c = host(Device("e2e-c"))
    assertNull(c.s("boxOpenText", from.toString(), payload))
    assertFalse(c.s("boxOpenParts", from.toString(), parts, dest) as Boolean)
    val otherKind = JSONObject(from.toString()).put("kind", "post").toString()
    assertNull(b.s("boxOpenText", otherKind, payload))
    assertFalse(b.s("boxOpenParts", otherKind, parts, dest) as Boolean)

    assertEquals("hi B", b.s("boxOpenText", from.toString(), payload))
    assertTrue(b.s("boxOpenParts", from.toString(), parts, "file://$dest") as Boolean)
    assertArrayEquals(photo, read(b, dest))
  }
}
