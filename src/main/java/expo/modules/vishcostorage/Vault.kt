package expo.modules.vishcostorage

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Локальное шифрование данных — хранилище Vault.
 *
 * Иерархия ключей: KEK в AndroidKeyStore оборачивает случайный DEK; DEK (AES-GCM) шифрует
 * строковые значения (seal/open) и отдельные файлы (writeEncrypted/encryptBytes/decryptBytes).
 * Обёрнутый DEK хранится в noBackupFilesDir.
 *
 * Строковые значения шифруются с AAD = name, файлы — с AAD = FILE_AAD.
 */
internal object Vault {
  /** Префикс значений, зашифрованных через [seal]. */
  const val VALUE_PREFIX = "v1:"

  /** Префикс зашифрованных файлов. */
  private val FILE_MAGIC = byteArrayOf('V'.code.toByte(), 'E'.code.toByte(), 'F'.code.toByte(), '1'.code.toByte())

  private const val KEYSTORE = "AndroidKeyStore"
  private const val KEK_ALIAS = "vishco_vault_kek_v1"
  private const val DEK_FILE = "vishco_vault.dek"
  private const val GCM_TAG_BITS = 128
  private const val IV_BYTES = 12

  /** AAD зашифрованных файлов. */
  private val FILE_AAD = "vishco-file-v1".toByteArray(Charsets.UTF_8)

  private val random = SecureRandom()

  /**
   * key() reads this without the lock. Volatile makes a DEK set inside init visible to other
   * threads.
   */
  @Volatile
  private var dek: SecretKey? = null

  /** Загрузить или создать DEK. Повторный вызов после успешной инициализации — no-op. */
  @Synchronized
  fun init(ctx: Context) {
    if (dek != null) return
    dek = loadDek(ctx) ?: createDek(ctx)
  }

  /**
   * Сохранённое значение → открытый текст. Значения без [VALUE_PREFIX] возвращаются как есть.
   * null — значение не удалось расшифровать.
   */
  fun open(name: String, stored: String): String? {
    // Values without the prefix pass through unchanged, so plain text and sealed values can sit
    // side by side.
    if (!stored.startsWith(VALUE_PREFIX)) return stored
    return try {
      val packed = Base64.decode(stored.substring(VALUE_PREFIX.length), Base64.NO_WRAP)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      val spec = GCMParameterSpec(GCM_TAG_BITS, packed.copyOfRange(0, IV_BYTES))
      cipher.init(Cipher.DECRYPT_MODE, key(), spec)
      // The name is bound as AAD, so a value copied under another name fails authentication and
      // returns null.
      cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
      val compressed = cipher.doFinal(packed, IV_BYTES, packed.size - IV_BYTES)
      inflate(compressed).toString(Charsets.UTF_8)
    } catch (_: Exception) {
      null
    }
  }

  /** Открытый текст → значение с префиксом [VALUE_PREFIX]: IV ‖ ct+tag в Base64. */
  fun seal(name: String, plain: String): String {
    val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
    cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
    // Compression runs before encryption because ciphertext does not compress. The result is "v1:"
    // + Base64(12-byte IV + compressed + 16-byte tag).
    val ct = cipher.doFinal(deflate(plain.toByteArray(Charsets.UTF_8)))
    return VALUE_PREFIX + Base64.encodeToString(iv + ct, Base64.NO_WRAP)
  }

  /** FILE_MAGIC ‖ IV ‖ ct+tag, AAD=FILE_AAD. null — нет magic или расшифровка не удалась. */
  fun decryptBytes(blob: ByteArray): ByteArray? {
    // Anything shorter cannot hold magic and IV. A missing tag makes doFinal throw, which yields
    // null.
    if (blob.size < FILE_MAGIC.size + IV_BYTES) return null
    if (!blob.copyOfRange(0, FILE_MAGIC.size).contentEquals(FILE_MAGIC)) return null
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      val start = FILE_MAGIC.size
      val spec = GCMParameterSpec(GCM_TAG_BITS, blob.copyOfRange(start, start + IV_BYTES))
      cipher.init(Cipher.DECRYPT_MODE, key(), spec)
      cipher.updateAAD(FILE_AAD)
      cipher.doFinal(blob, start + IV_BYTES, blob.size - start - IV_BYTES)
    } catch (_: Exception) {
      null
    }
  }

  /** FILE_MAGIC ‖ IV ‖ ct+tag. */
  fun encryptBytes(plain: ByteArray): ByteArray {
    val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
    cipher.updateAAD(FILE_AAD)
    return FILE_MAGIC + iv + cipher.doFinal(plain)
  }

  /** Зашифрованная запись в конечный файл через временный файл в том же каталоге + rename. */
  fun writeEncrypted(target: File, plain: ByteArray) {
    target.parentFile?.mkdirs()
    // The temp file sits in the same directory so that the rename stays on one filesystem and
    // replaces target in one step.
    val tmp = File(target.parentFile, "${target.name}.tmp")
    tmp.writeBytes(encryptBytes(plain))
    if (!tmp.renameTo(target)) {
      tmp.delete()
      throw IllegalStateException("не удалось записать ${target.name}")
    }
  }

  private fun deflate(data: ByteArray): ByteArray {
    val out = Deflater(Deflater.BEST_COMPRESSION)
    out.setInput(data)
    out.finish()
    val bos = ByteArrayOutputStream(data.size / 2 + 16)
    val buf = ByteArray(4096)
    while (!out.finished()) {
      val n = out.deflate(buf)
      bos.write(buf, 0, n)
    }
    out.end()
    return bos.toByteArray()
  }

  private fun inflate(data: ByteArray): ByteArray {
    val inf = Inflater()
    inf.setInput(data)
    val bos = ByteArrayOutputStream(data.size * 4)
    val buf = ByteArray(4096)
    while (!inf.finished()) {
      val n = inf.inflate(buf)
      // This stops the loop when the input is used up or a dictionary is required, since otherwise
      // inflate keeps returning 0 and the loop never ends.
      if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
      bos.write(buf, 0, n)
    }
    inf.end()
    return bos.toByteArray()
  }

  private fun key(): SecretKey = checkNotNull(dek) { "Vault не инициализирован" }

  /** KEK из AndroidKeyStore; если его нет и [createIfMissing] — создаётся новый. */
  private fun kek(createIfMissing: Boolean): SecretKey? {
    val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    (ks.getKey(KEK_ALIAS, null) as? SecretKey)?.let { return it }
    if (!createIfMissing) return null
    // Сначала пробуем StrongBox, при ошибке — ключ без него.
    return try {
      // setIsStrongBoxBacked is applied only on API 28+. If generation fails, the same alias is
      // generated again without it.
      generateKek(strongBox = true)
    } catch (_: Exception) {
      generateKek(strongBox = false)
    }
  }

  private fun generateKek(strongBox: Boolean): SecretKey {
    val spec = KeyGenParameterSpec.Builder(
      KEK_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .apply { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true) }
      .build()
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    gen.init(spec)
    return gen.generateKey()
  }

  private fun loadDek(ctx: Context): SecretKey? {
    val file = File(ctx.noBackupFilesDir, DEK_FILE)
    if (!file.exists()) return null
    return try {
      val packed = file.readBytes()
      // If the key store lost the KEK or the wrapped DEK fails authentication, null makes init
      // create a new DEK that overwrites this file, so values sealed under the old DEK then open to
      // null. Other failures (reading the file, the key store) propagate, so a later init retries.
      val kek = kek(false) ?: return null // ключ исчез — DEK-файл бесполезен
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, kek, GCMParameterSpec(GCM_TAG_BITS, packed, 0, IV_BYTES))
      val dekBytes = cipher.doFinal(packed, IV_BYTES, packed.size - IV_BYTES)
      val spec = SecretKeySpec(dekBytes, "AES")
      // SecretKeySpec keeps its own copy of the key bytes, so zeroing the array leaves the key
      // usable.
      dekBytes.fill(0)
      spec
    } catch (_: AEADBadTagException) {
      null
    } catch (_: IllegalArgumentException) {
      null // too short to hold the IV
    }
  }

  private fun createDek(ctx: Context): SecretKey {
    val raw = ByteArray(32).also { random.nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is passed, so the key store picks a random one. The file is its IV followed by ct+tag,
    // e.g. 12 + 32 + 16 = 60 bytes, which is the layout loadDek reads back.
    cipher.init(Cipher.ENCRYPT_MODE, kek(true)!!)
    val packed = cipher.iv + cipher.doFinal(raw)
    val file = File(ctx.noBackupFilesDir, DEK_FILE)
    val tmp = File(ctx.noBackupFilesDir, "$DEK_FILE.tmp")
    tmp.writeBytes(packed)
    if (!tmp.renameTo(file)) throw IllegalStateException("не удалось сохранить ключ хранилища")
    val spec = SecretKeySpec(raw, "AES")
    raw.fill(0)
    return spec
  }
}
