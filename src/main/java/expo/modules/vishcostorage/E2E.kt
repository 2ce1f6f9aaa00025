package expo.modules.vishcostorage

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/**
 * E2E-шифрование данных пары общим ключом пары, согласованным через SPAKE2.
 */
object E2E {

  private const val PAIR_KEY_FILE = "vishco_couple.key"
  /** Незавершённое начатое знакомство: сессия PAKE, зашифрованная через Vault. */
  private const val PAIR_PENDING_FILE = "vishco_pake.pending"

  private class StoredKey(val coupleId: String, val key: ByteArray)

  private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

  private fun String.unb64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

  // ── Ключ пары: зашифрованный файл в noBackupFilesDir ─────────────────────

  private fun readStoredKey(ctx: Context): StoredKey? {
    val file = File(ctx.noBackupFilesDir, PAIR_KEY_FILE)
    if (!file.exists()) return null
    val plain = Vault.decryptBytes(file.readBytes()) ?: return null
    return try {
      val json = JSONObject(String(plain, Charsets.UTF_8))
      StoredKey(json.getString("couple"), json.getString("key").unb64())
    } catch (e: Exception) {
      null
    }
  }

  private fun writeStoredKey(ctx: Context, coupleId: String, key: ByteArray) {
    val json =
      JSONObject()
        .put("couple", coupleId)
        .put("key", key.b64())
    Vault.writeEncrypted(
      File(ctx.noBackupFilesDir, PAIR_KEY_FILE),
      json.toString().toByteArray(Charsets.UTF_8)
    )
  }

  /** Ключ пары — если он сохранён именно для этой пары. */
  private fun keyFor(ctx: Context, coupleId: String): ByteArray? {
    val stored = readStoredKey(ctx) ?: return null
    // The file holds a single couple, so a key stored for a different couple counts as missing.
    return if (stored.coupleId == coupleId) stored.key else null
  }

  // ── AAD: привязка шифротекста к паре (и к номеру части) ──────────────────

  private fun aad(coupleId: String): ByteArray =
    ("vishco-couple-v1|$coupleId").toByteArray(Charsets.UTF_8)

  /**
   * Index and total are bound into each part, so reordering, dropping or adding parts makes open
   * fail.
   */
  private fun partAad(coupleId: String, prefix: String, index: Int, total: Int): ByteArray =
    ("vishco-couple-v1|$coupleId|$prefix|$index/$total").toByteArray(Charsets.UTF_8)

  // ── Состояние рукопожатия ────────────────────────────────────────────────

  fun hasKey(ctx: Context, coupleId: String): Boolean =
    keyFor(ctx, coupleId) != null

  /** Прервать начатое знакомство. */
  fun cancelPending(ctx: Context) {
    // The stored couple key is kept.
    File(ctx.noBackupFilesDir, PAIR_PENDING_FILE).delete()
  }

  /** Забыть ключ пары и начатое знакомство. */
  fun forget(ctx: Context) {
    File(ctx.noBackupFilesDir, PAIR_KEY_FILE).delete()
    File(ctx.noBackupFilesDir, PAIR_PENDING_FILE).delete()
  }

  fun hasPending(ctx: Context): Boolean =
    File(ctx.noBackupFilesDir, PAIR_PENDING_FILE).exists()

  // ── Сторона A: начинает обмен ────────────────────────────────────────────

  /** Начать обмен. Отдаёт pB (base64) для партнёра. */
  fun initiate(ctx: Context, code: String, context: String): String {
    val state = Spake2.initiate(code, context)
    val json =
      JSONObject()
        .put("context", context)
        .put("y", state.y.toString(16))
        .put("w", state.w.toString(16))
        .put("pB", state.pB.b64())
    Vault.writeEncrypted(
      File(ctx.noBackupFilesDir, PAIR_PENDING_FILE),
      json.toString().toByteArray(Charsets.UTF_8)
    )
    // Only pB leaves the device. y and w stay in the encrypted pending file.
    return state.pB.b64()
  }

  /**
   * Завершить стороной A: получили pA, confirmA, wrappedKey от партнёра.
   * Сохраняет ключ пары coupleId, отдаёт confirmB (base64) назад партнёру.
   */
  @Throws(Spake2.BadCode::class)
  fun complete(
    ctx: Context,
    coupleId: String,
    pA: String,
    confirmA: String,
    wrappedKey: String
  ): String {
    val pending = File(ctx.noBackupFilesDir, PAIR_PENDING_FILE)
    val plain = Vault.decryptBytes(pending.readBytes())
      ?: throw IllegalStateException("нет ожидающего знакомства")
    val json = JSONObject(String(plain, Charsets.UTF_8))
    val state =
      Spake2.InitiatorState(
        y = json.getString("y").toBigInteger(16),
        w = json.getString("w").toBigInteger(16),
        pB = json.getString("pB").unb64()
      )
    val (coupleKey, confirmB) =
      Spake2.complete(
        state,
        json.getString("context"),
        pA.unb64(),
        confirmA.unb64(),
        wrappedKey.unb64()
      )
    // The key is saved before the pending session is removed. If saving throws, the pending
    // session survives and completion can be retried.
    writeStoredKey(ctx, coupleId, coupleKey)
    pending.delete()
    return confirmB.b64()
  }

  // ── Сторона B: отвечает на приглашение ───────────────────────────────────

  /**
   * Ответить приглашению. Возвращает pA, confirmA, wrappedKey и
   * expectConfirmB (base64).
   */
  fun respond(
    ctx: Context,
    code: String,
    context: String,
    coupleId: String,
    pB: String
  ): Map<String, String> {
    // Ключ пары: сохранённый, либо новый.
    val coupleKey = keyFor(ctx, coupleId) ?: run {
      val fresh = Spake2.newCoupleKey()
      writeStoredKey(ctx, coupleId, fresh)
      fresh
    }
    val ans = Spake2.respond(code, context, pB.unb64(), coupleKey)
    return mapOf(
      "pA" to ans.pA.b64(),
      "confirmA" to ans.confirmA.b64(),
      "wrappedKey" to ans.wrappedKey.b64(),
      "expectConfirmB" to ans.expectConfirmB.b64()
    )
  }

  // ── Тексты: sealed в base64 ──────────────────────────────────────────────

  /** Текст → sealed (base64). */
  fun sealText(ctx: Context, coupleId: String, text: String): String {
    val k = keyFor(ctx, coupleId) ?: throw IllegalStateException("нет ключа пары")
    return Spake2.seal(k, text.toByteArray(Charsets.UTF_8), aad(coupleId)).b64()
  }

  fun openText(ctx: Context, coupleId: String, sealed: String): String? {
    return try {
      val k = keyFor(ctx, coupleId) ?: return null
      String(Spake2.open(k, sealed.unb64(), aad(coupleId)), Charsets.UTF_8)
    } catch (e: Exception) {
      null
    }
  }

  // ── Медиа: файлы частями ─────────────────────────────────────────────────

  /** Размер открытого текста одной части. */
  const val PART_PLAIN_BYTES = 3_144_704

  /** Файл (.enc — сначала расшифровать через Vault) → sealed-части по PART_PLAIN_BYTES в cache. */
  fun sealFileParts(
    ctx: Context,
    coupleId: String,
    src: File,
    prefix: String
  ): List<String> {
    val k = keyFor(ctx, coupleId) ?: throw IllegalStateException("нет ключа пары")
    var data = src.readBytes()
    // Only .enc sources go through Vault. Others are sealed as read.
    if (src.name.endsWith(".enc")) {
      data = Vault.decryptBytes(data) ?: throw IllegalStateException("файл не читается")
    }
    // Хотя бы одна часть, даже для пустого файла.
    val total = Math.max(1, (data.size + PART_PLAIN_BYTES - 1) / PART_PLAIN_BYTES)
    val dir = File(ctx.cacheDir, "e2e-out").apply { mkdirs() }
    // The base-36 stamp keeps part files from separate calls apart in the shared cache directory.
    val stamp = System.nanoTime().toString(36)
    return (0 until total).map { i ->
      val start = i * PART_PLAIN_BYTES
      val end = Math.min(data.size, start + PART_PLAIN_BYTES)
      val sealed = Spake2.seal(k, data.copyOfRange(start, end), partAad(coupleId, prefix, i, total))
      val out = File(dir, "$stamp-$i")
      out.writeBytes(sealed)
      out.absolutePath
    }
  }

  /** sealed-части → один зашифрованный файл в vault; части после этого удаляются. */
  fun openPartsToVault(
    ctx: Context,
    coupleId: String,
    parts: List<File>,
    prefix: String,
    target: File
  ): Boolean {
    val k = keyFor(ctx, coupleId) ?: return false
    // Sealing always gives at least one part, so no parts means nothing to authenticate.
    if (parts.isEmpty()) return false
    return try {
      val buf = ByteArrayOutputStream()
      for ((i, part) in parts.withIndex()) {
        val sealed = part.readBytes()
        // Total is taken from parts.size, so every part must be passed, in the order it was
        // sealed.
        buf.write(Spake2.open(k, sealed, partAad(coupleId, prefix, i, parts.size)))
      }
      Vault.writeEncrypted(target, buf.toByteArray())
      // Parts are deleted only after the vault write has succeeded. On any failure they remain and
      // false is returned.
      parts.forEach { it.delete() }
      true
    } catch (e: Exception) {
      false
    }
  }

  /** Файл из vault → одиночный sealed (base64). */
  fun sealVaultFile(ctx: Context, coupleId: String, path: File): String? {
    // An unreadable vault file returns null, but a missing key throws.
    val plain = Vault.decryptBytes(path.readBytes()) ?: return null
    val k = keyFor(ctx, coupleId) ?: throw IllegalStateException("нет ключа пары")
    return Spake2.seal(k, plain, aad(coupleId)).b64()
  }

  /** sealed от партнёра → зашифрованный файл в vault. */
  fun openToVaultFile(
    ctx: Context,
    coupleId: String,
    sealed: String,
    target: File
  ): Boolean {
    return try {
      val k = keyFor(ctx, coupleId) ?: return false
      val plain = Spake2.open(k, sealed.unb64(), aad(coupleId))
      Vault.writeEncrypted(target, plain)
      true
    } catch (e: Exception) {
      false
    }
  }
}
