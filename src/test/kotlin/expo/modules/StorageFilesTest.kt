/*
 * Tests VishcoStorage's key-value store and vault files on a per-test Device. Plain records
 * written through the module's private native methods must be sealed in place on the next open,
 * and sealing happens only once. A lock file held by another process makes opening throw until the
 * lock is released. The file tests encrypt, download, decrypt and extract video frames, checking
 * results through readDecryptedBase64 and by scanning raw bytes for plaintext.
 */
package expo.modules

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.sun.net.httpserver.HttpServer
import expo.modules.vishcostorage.VishcoStorageOpenException
import java.io.File
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StorageFilesTest {
  private val device = Device("files")
  private val app = host(device)

  private fun call(fn: String, vararg args: Any?) = app.call("VishcoStorage", fn, *args)

  private fun uri(f: File) = "file://${f.absolutePath}"

  private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

  /**
   * ISO-8859-1 maps every byte to one char, so an ASCII string can be searched for in arbitrary
   * binary content.
   */
  private fun File.holds(s: String) = String(readBytes(), Charsets.ISO_8859_1).contains(s)

  @Test
  fun migrationSealsPlaintextInPlaceOnce() {
    val legacy = Device("legacy")
    val first = host(legacy)
    val module = first.module("VishcoStorage")
    // Invokes the module's single private method of that name by reflection.
    fun native(name: String, vararg args: String) =
      module.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(module, *args)
    native("nativeInit", legacy.filesDir.absolutePath)
    native("nativeSet", "token", "plain-secret")
    val db = File(legacy.filesDir, "vishcostorage.db")
    // Reading returns the plain value and leaves no plaintext copy in the database file.
    assertEquals("plain-secret", first.call("VishcoStorage", "getItem", "token"))
    assertFalse(db.holds("plain-secret"))

    native("nativeSet", "pin", "plain-pin")
    host(Device("between")).call("VishcoStorage", "getAllKeys")
    val mixed = host(legacy)
    // A record added in plaintext after sealing is also sealed on the next open, while the already
    // sealed token stays readable.
    assertEquals("plain-pin", mixed.call("VishcoStorage", "getItem", "pin"))
    assertEquals("plain-secret", mixed.call("VishcoStorage", "getItem", "token"))
    assertFalse(db.holds("plain-pin"))

    host(Device("between")).call("VishcoStorage", "getAllKeys")
    // With nothing left to seal, a further open must not rewrite the file, so the back-dated
    // modification time stays 1000.
    db.setLastModified(1000)
    assertEquals("plain-secret", host(legacy).call("VishcoStorage", "getItem", "token"))
    assertEquals(1000L, db.lastModified())
  }

  @Test
  fun heldLockRejectsUntilFreed() {
    val locked = Device("locked")
    val app = host(locked)
    val lock = File(locked.filesDir, "vishcostorage.lock")
    // flock holds the lock while sh prints held and cat waits on stdin; closing stdin ends cat and
    // frees the lock.
    val holder = ProcessBuilder("flock", lock.path, "sh", "-c", "echo held; cat").start()
    try {
      assertEquals("held", holder.inputStream.bufferedReader().readLine())
      assertThrows(VishcoStorageOpenException::class.java) { app.call("VishcoStorage", "getAllKeys") }
    } finally {
      holder.outputStream.close()
      holder.waitFor()
    }
    // Once the lock is freed, opening succeeds and the new store has no keys.
    assertEquals(emptyList<String>(), app.call("VishcoStorage", "getAllKeys"))
  }

  @Test
  fun downloadEncrypted() {
    val body = ByteArray(70_000) { it.toByte() }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/ok") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
    // A length of 0 streams the 8 MiB + 1 byte body chunked, with no declared length; the download
    // returns false and leaves no big directory behind.
    server.createContext("/big") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(ByteArray(8 * 1024 * 1024 + 1)) } }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      val ok = File(device.filesDir, "vault/ok.bin")
      assertEquals(true, call("downloadEncrypted", "$base/ok", uri(ok), 5000.0))
      assertEquals(b64(body), call("readDecryptedBase64", uri(ok)))
      // A 404 path returns false, while an unparsable URL throws rather than returning false.
      assertEquals(false, call("downloadEncrypted", "$base/missing", uri(File(device.filesDir, "vault/no.bin")), 5000.0))
      val big = File(device.filesDir, "big")
      assertEquals(false, call("downloadEncrypted", "$base/big", uri(File(big, "b.bin")), 5000.0))
      assertFalse(big.exists())
      assertThrows(MalformedURLException::class.java) { call("downloadEncrypted", "no url", uri(ok), 5000.0) }
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun encryptFileReadAndDecryptToTemp() {
    val plain = "hello vault".toByteArray()
    val src = File(device.cacheDir, "src.txt").apply { writeBytes(plain) }
    val kept = File(device.filesDir, "vault/kept.bin")
    // The last argument controls the source: false keeps it, true deletes it after sealing.
    call("encryptFile", uri(src), uri(kept), false)
    assertTrue(src.exists())
    val moved = File(device.filesDir, "vault/moved.bin")
    call("encryptFile", uri(src), uri(moved), true)
    assertFalse(src.exists())
    assertFalse(moved.holds("hello vault"))
    assertEquals(b64(plain), call("readDecryptedBase64", uri(kept)))
    assertEquals(b64(plain), call("readDecryptedBase64", uri(moved)))
    // A missing file and a plain, unsealed file both read as null, and the unsealed one cannot be
    // decrypted to a temp file either.
    assertNull(call("readDecryptedBase64", uri(File(device.filesDir, "vault/none.bin"))))
    val notVault = File(device.filesDir, "plain.bin").apply { writeBytes(plain) }
    assertNull(call("readDecryptedBase64", uri(notVault)))
    assertNull(call("vaultDecryptToTemp", uri(notVault), "txt"))

    val temp = call("vaultDecryptToTemp", uri(moved), "txt") as String
    assertTrue(temp.startsWith("file://") && temp.endsWith(".txt"))
    val file = File(temp.removePrefix("file://"))
    assertEquals(File(device.cacheDir, "play"), file.parentFile)
    assertArrayEquals(plain, file.readBytes())
  }

  @Test
  fun clearImageDiskCacheLeavesVaultFiles() {
    val vaultFile = File(device.filesDir, "vault/v.bin")
    call("encryptFile", uri(File(device.cacheDir, "s").apply { writeText("x") }), uri(vaultFile), false)
    // Both image cache trees are removed entirely, while the vault file under filesDir remains.
    val caches = listOf("image_cache", "image_small_cache").map { File(device.cacheDir, "$it/a/b.jpg") }
    caches.forEach { it.parentFile!!.mkdirs(); it.writeText("img") }
    assertEquals(true, call("clearImageDiskCache"))
    caches.forEach { assertFalse(it.parentFile!!.parentFile!!.exists()) }
    assertTrue(vaultFile.exists())
  }

  @Test
  fun videoFrameAndDuration() {
    val video = File(device.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
    val source = DataSource.toDataSource(video.absolutePath)
    // The frame is keyed at 1,500,000 microseconds, the 1500 ms that the call passes.
    ShadowMediaMetadataRetriever.addFrame(source, 1_500_000L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
    val jpg = File(device.cacheDir, "frame.jpg")
    assertEquals(true, call("videoFrame", uri(video), 1500.0, uri(jpg)))
    // FF D8 is the JPEG start-of-image marker.
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpg.readBytes().copyOf(2))
    val none = File(device.cacheDir, "none.jpg")
    // No frame at 9000 ms returns false without creating the output file; an unknown video's
    // duration is 0.
    assertEquals(false, call("videoFrame", uri(video), 9000.0, uri(none)))
    assertFalse(none.exists())
    assertEquals(4200.0, call("videoDurationMs", uri(video)))
    assertEquals(0.0, call("videoDurationMs", uri(File(device.filesDir, "other.mp4"))))
  }
}
