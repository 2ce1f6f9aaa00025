package expo.modules.vishcostorage

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Native-backed key-value storage (libvishcostorage.so) with the
 * getItem / setItem / removeItem / getAllKeys async surface. Values are
 * stored as ciphertext sealed by Vault. Expo Modules decode the JS
 * string/array args to Kotlin String / List<String> and encode the
 * return back.
 */
class VishcoStorageModule : Module() {
  private var opened = false

  /** Open the store and migrate any legacy plaintext exactly once. */
  private fun ensureOpen() {
    if (opened) return
    val dir = (appContext.reactContext ?: throw Exceptions.ReactContextLost())
      .filesDir?.absolutePath ?: throw Exceptions.ReactContextLost()
    if (!nativeInit(dir)) throw VishcoStorageOpenException()
    // Must come before migratePlaintext, which calls Vault.seal.
    Vault.init(appContext.reactContext!!)
    migratePlaintext()
    // Set last, so if native init, Vault setup or migration throws, the next call retries the
    // whole open sequence.
    opened = true
  }

  /**
   * Seal any plaintext values in place so nothing readable lingers at
   * rest. Idempotent via the `v1:` prefix.
   */
  private fun migratePlaintext() {
    val keys = nativeAllKeys()
    val stored = keys.map { nativeGet(it) }
    // Already fully migrated (or empty)? No rewrite.
    if (stored.isEmpty() || stored.all { it == null || it.startsWith(Vault.VALUE_PREFIX) }) return
    // Rewrite every present value in one rebuild; already-sealed values
    // pass through unchanged.
    val idx = keys.indices.filter { stored[it] != null }
    val sealed = idx.map { i ->
      val v = stored[i]!!
      // Seal and open both take the key, so a value must be opened with the same key it was sealed
      // under.
      if (v.startsWith(Vault.VALUE_PREFIX)) v else Vault.seal(keys[i], v)
    }
    // Keys and values are both built from idx, so the two arrays stay index-aligned. A failure
    // here throws before opened is set.
    if (!nativeRebuild(idx.map { keys[it] }.toTypedArray(), sealed.toTypedArray())) {
      throw VishcoStorageOpenException()
    }
  }

  // Raw string key-value store in the native library; the wrappers do the
  // sealing/opening and migration.
  private external fun nativeRemove(key: String): Boolean

  private external fun nativeAllKeys(): Array<String>

  private external fun nativeGet(key: String): String?

  private external fun nativeInit(dir: String): Boolean

  private external fun nativeSet(key: String, value: String): Boolean

  private external fun nativeRebuild(keys: Array<String>, values: Array<String>): Boolean

  companion object {
    init {
      // Runs once when the class loads, before any external function can be called.
      System.loadLibrary("vishcostorage")
    }

    private const val MAX_MEDIA_BYTES = 8 * 1024 * 1024
  }

  /** The React context, or ReactContextLost when it is gone. */
  private fun ctx(): Context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun pathOf(uri: String): File = File(uri.removePrefix("file://"))

  override fun definition() = ModuleDefinition {
    Name("VishcoStorage")

    AsyncFunction("getItem") { key: String ->
      ensureOpen()
      // An absent key stays null and is never passed to Vault.open.
      nativeGet(key)?.let { Vault.open(key, it) }
    }

    AsyncFunction("setItem") { key: String, value: String ->
      ensureOpen()
      if (!nativeSet(key, Vault.seal(key, value))) {
        throw VishcoStorageOpenException()
      }
    }

    AsyncFunction("removeItem") { key: String ->
      ensureOpen()
      if (!nativeRemove(key)) {
        throw VishcoStorageOpenException()
      }
    }

    AsyncFunction("getAllKeys") {
      ensureOpen()
      nativeAllKeys().toList()
    }

    /**
     * Fetch a remote file and write it to [toUri] as an encrypted blob
     * without writing plaintext to disk. Bounded by [MAX_MEDIA_BYTES];
     * returns false on oversize, non-2xx or a failed transfer.
     */
    AsyncFunction("downloadEncrypted") { url: String, toUri: String, timeoutMs: Int ->
      ensureOpen()
      // URL parsing is outside the try, so a malformed URL rejects the call instead of returning
      // false.
      val conn = URL(url).openConnection() as HttpURLConnection
      try {
        // Each timeout applies separately to connecting and to each read, not to the whole
        // transfer.
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        // HttpURLConnection still won't follow a redirect that switches protocol, such as http to
        // https.
        conn.instanceFollowRedirects = true
        if (conn.responseCode !in 200..299) return@AsyncFunction false
        val out = java.io.ByteArrayOutputStream()
        conn.inputStream.use { input ->
          val buf = ByteArray(16 * 1024)
          var n: Int
          while (input.read(buf).also { n = it } >= 0) {
            out.write(buf, 0, n)
            // Checked after each write, so at most 8 MiB (8,388,608 bytes) plus one 16 KiB buffer
            // is held before giving up. Exactly 8 MiB is accepted.
            if (out.size() > MAX_MEDIA_BYTES) return@AsyncFunction false
          }
        }
        // The whole body stays in memory and nothing reaches disk until the size check has passed.
        Vault.writeEncrypted(pathOf(toUri), out.toByteArray())
        true
      } catch (_: Exception) {
        false
      } finally {
        conn.disconnect()
      }
    }

    /**
     * Encrypt [fromUri] into [toUri] in the vault and optionally delete
     * [fromUri], turning a plaintext file into an at-rest-encrypted blob.
     */
    AsyncFunction("encryptFile") { fromUri: String, toUri: String, deleteSource: Boolean ->
      ensureOpen()
      val from = pathOf(fromUri)
      Vault.writeEncrypted(pathOf(toUri), from.readBytes())
      // The source is deleted only after the encrypted copy was written. If writing throws, the
      // source is kept.
      if (deleteSource) from.delete()
    }

    /**
     * Decrypt a vault blob and return it base64-encoded, for in-memory
     * caches that must hold plaintext. Null if the file is missing or
     * can't be decrypted.
     */
    AsyncFunction("readDecryptedBase64") { uri: String ->
      ensureOpen()
      val f = pathOf(uri)
      if (!f.exists()) return@AsyncFunction null
      val plain = Vault.decryptBytes(f.readBytes()) ?: return@AsyncFunction null
      android.util.Base64.encodeToString(plain, android.util.Base64.NO_WRAP)
    }

    /**
     * Delete the image disk cache dirs under the app cache dir. Vault
     * blobs live in filesDir and are untouched. false = no cache dir.
     */
    AsyncFunction("clearImageDiskCache") {
      // Doesn't call ensureOpen, so it works even when the store can't be opened.
      val cacheDir = appContext.reactContext?.cacheDir ?: return@AsyncFunction false
      listOf("image_cache", "image_small_cache").forEach { sub ->
        File(cacheDir, sub).deleteRecursively()
      }
      true
    }

    // ---------- E2E (SPAKE2) ----------

    AsyncFunction("e2eNewCode") { Spake2.newCode() }
    AsyncFunction("e2eHasKey") { groupId: String -> ensureOpen(); E2E.hasKey(ctx(), groupId) }
    AsyncFunction("e2eForget") { ensureOpen(); E2E.forget(ctx()) }

    // Pairing: one side initiates and keeps a pending exchange, the other
    // responds; e2eComplete finishes the exchange.
    AsyncFunction("e2eInitiate") { code: String, context: String -> ensureOpen(); E2E.initiate(ctx(), code, context) }
    AsyncFunction("e2eHasPending") { ensureOpen(); E2E.hasPending(ctx()) }
    AsyncFunction("e2eCancelPending") { ensureOpen(); E2E.cancelPending(ctx()) }

    // Returns null for an invalid pairing code.
    AsyncFunction("e2eRespond") { code: String, context: String, groupId: String, pB: String ->
      ensureOpen()
      try {
        E2E.respond(ctx(), code, context, groupId, pB)
      } catch (_: Spake2.BadCode) {
        null
      }
    }

    AsyncFunction("e2eComplete") { groupId: String, pA: String, confirmA: String, wrappedKey: String ->
      ensureOpen()
      try {
        E2E.complete(ctx(), groupId, pA, confirmA, wrappedKey)
      } catch (_: Spake2.BadCode) {
        null
      }
    }

    AsyncFunction("e2eSealText") { groupId: String, plaintext: String -> ensureOpen(); E2E.sealText(ctx(), groupId, plaintext) }
    AsyncFunction("e2eOpenText") { groupId: String, blob: String -> ensureOpen(); E2E.openText(ctx(), groupId, blob) }

    AsyncFunction("e2eSealVaultFile") { groupId: String, fromVault: String -> ensureOpen(); E2E.sealVaultFile(ctx(), groupId, pathOf(fromVault)) }

    AsyncFunction("e2eOpenToVaultFile") { groupId: String, blob: String, toVault: String -> ensureOpen(); E2E.openToVaultFile(ctx(), groupId, blob, pathOf(toVault)) }

    // ---------- Box ----------

    AsyncFunction("boxDevice") { ensureOpen(); Box.deviceJson(ctx()) }

    AsyncFunction("boxSeal") { kind: String, fromUser: String, fromDevice: String, text: String, recipientsJson: String, vaultFile: String? ->
      ensureOpen()
      // An empty vaultFile is treated the same as null.
      Box.seal(ctx(), kind, fromUser, fromDevice, text, recipientsJson, vaultFile?.takeIf { it.isNotEmpty() }?.let { pathOf(it) })
    }

    AsyncFunction("boxOpenText") { blob: String, payload: String -> ensureOpen(); Box.openText(ctx(), blob, payload) }
    AsyncFunction("boxOpenParts") { blob: String, parts: List<String>, dest: String ->
      ensureOpen()
      Box.openParts(ctx(), blob, parts.map { pathOf(it) }, pathOf(dest))
    }

    AsyncFunction("e2eSealFileParts") { groupId: String, fromVault: String, msgId: String ->
      ensureOpen(); E2E.sealFileParts(ctx(), groupId, pathOf(fromVault), msgId)
    }

    AsyncFunction("e2eStorePart") { path: String, b64: String ->
      ensureOpen()
      val f = pathOf(path)
      f.parentFile?.mkdirs()
      // Parent directories are created first so a part can go into a new folder.
      f.writeBytes(android.util.Base64.decode(b64, android.util.Base64.NO_WRAP))
    }

    AsyncFunction("e2eOpenPartsToVault") { groupId: String, parts: List<String>, msgId: String, dest: String ->
      ensureOpen()
      E2E.openPartsToVault(ctx(), groupId, parts.map { pathOf(it) }, msgId, pathOf(dest))
    }

    /**
     * Decrypt a vault blob to a cache temp file under "play" and return its
     * `file://` URI, for consumers that open a path/uri rather than bytes.
     * Null if the blob can't be decrypted.
     */
    AsyncFunction("vaultDecryptToTemp") { uri: String, ext: String ->
      ensureOpen()
      val plain = Vault.decryptBytes(pathOf(uri).readBytes()) ?: return@AsyncFunction null
      val dir = File(ctx().cacheDir, "play").apply { mkdirs() }
      // The name is nanoTime in base 36 (1295 gives "zz"), with ext appended as given, e.g.
      // "zz.mp4".
      val out = File(dir, "${java.lang.Long.toString(System.nanoTime(), 36)}.$ext")
      out.writeBytes(plain)
      "file://${out.absolutePath}"
    }

    /**
     * Decode one JPEG frame at [timeMs] from the video at [uri] and write it
     * to [toUri]. Returns whether a frame was written.
     */
    AsyncFunction("videoFrame") { uri: String, timeMs: Double, toUri: String ->
      val mmr = MediaMetadataRetriever()
      try {
        mmr.setDataSource(pathOf(uri).absolutePath)
        // Milliseconds to microseconds: 1500.0 becomes 1,500,000. Anything below a microsecond is
        // truncated.
        val micros = (timeMs * 1000).toLong()
        // CLOSEST_SYNC returns the nearest sync frame, which can be earlier or later than timeMs.
        val frame = mmr.getFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        if (frame == null) return@AsyncFunction false
        FileOutputStream(pathOf(toUri)).use { jpg ->
          frame.compress(Bitmap.CompressFormat.JPEG, 85, jpg)
        }
        frame.recycle()
        return@AsyncFunction true
      } catch (_: Exception) {
        return@AsyncFunction false
      } finally {
        mmr.release()
      }
    }

    /** Video duration in ms from a `file://`; 0 when it can't be read. */
    AsyncFunction("videoDurationMs") { uri: String ->
      val mmr = MediaMetadataRetriever()
      var duration = 0.0
      try {
        mmr.setDataSource(pathOf(uri).absolutePath)
        // The duration metadata is a millisecond string. A missing or non-numeric value leaves 0.
        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let {
          duration = it.toDouble()
        }
      } catch (_: Exception) {
      } finally {
        mmr.release()
      }
      duration
    }
  }
}
