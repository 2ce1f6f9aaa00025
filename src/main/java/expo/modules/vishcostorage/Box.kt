package expo.modules.vishcostorage

import org.bouncycastle.util.encoders.Base64

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec

import javax.crypto.KeyAgreement

import org.json.JSONArray
import org.json.JSONObject

/**
 * E2EE-ключи текущего устройства и криптографические конверты.
 *
 * ━━ Два ключа ━━
 *
 * У устройства две пары P-256: одна для ECDH (конверты), другая для
 * подписи. Смешивать их применения нельзя.
 *
 * ━━ Конверт ━━
 *
 * Примитивы seal/open/hkdf из [Spake2]. Конверт отправителя → получателю:
 *   eph   = ECDH(ключ отправителя, ключ получателя)
 *   n     = 16 случайных байт, в открытую
 *   k     = HKDF(eph, n, info конверта), 32 байта
 *   envelope = n ‖ seal(k, ключ содержимого, AAD=info)
 * Чужой не откроет (нет скалярной половины получателя), подмена контекста
 * ломает тег. AAD конверта и AAD тела различаются префиксом
 * (`vishco-env-v1` и `vishco-item-v1`).
 */
internal object Box {
  private const val KEY_FILE = "vishco_box.key"

  /** Открытых байт в одной части файла. */
  private const val PART_PLAIN_BYTES: Int = 3144704

  class Identity(
    val encPriv: PrivateKey,
    val encPub: ByteArray,
    val sigPriv: PrivateKey,
    val sigPub: ByteArray,
  )

  class Recipient(val user: String, val device: String, val encPub: ByteArray)

  private val random = SecureRandom()

  /** Ключи устройства: целиком в файле, зашифрованные через Vault. */
  fun identity(ctx: Context): Identity {
    /**
     * noBackupFilesDir keeps the key file out of automatic backups.
     */
    val file = File(ctx.noBackupFilesDir, KEY_FILE)
    if (file.exists()) {
      // If the file does not decrypt, control falls through and new keys overwrite it. Envelopes
      // wrapped for the old encryption key then no longer open.
      Vault.decryptBytes(file.readBytes())?.let {
        return fromJson(String(it, Charsets.UTF_8))
      }
      // Не расшифровался — заводим ключи заново.
    }
    val fresh = newIdentity()
    Vault.writeEncrypted(file, toJson(fresh).toByteArray(Charsets.UTF_8))
    return fresh
  }

  fun forget(ctx: Context) {
    File(ctx.noBackupFilesDir, KEY_FILE).delete()
  }

  fun newIdentity(): Identity {
    val gen = KeyPairGenerator.getInstance("EC")
    gen.initialize(ECGenParameterSpec("secp256r1"), random)
    val enc = gen.generateKeyPair()
    val sig = gen.generateKeyPair() // одна кривая, два непересекающихся применения
    return Identity(
      enc.private, rawPublic(enc.public),
      sig.private, rawPublic(sig.public),
    )
  }

  /** Карточка, которую это устройство показывает JS для списка получателей. */
  fun deviceJson(ctx: Context): String {
    val id = identity(ctx)
    return JSONObject()
      .put("encPub", b64(id.encPub))
      .put("sigPub", b64(id.sigPub))
      .toString()
  }

  // ——— исходящее ———

  /**
   * Полный пакет: ключ содержимого, AAD, шифр тела и конвертов — в JS его
   * узнавать незачем. Ответ: `{payload, envelopes[], parts[]}`, где части
   * лежат кэшными файлами для блоб-потока.
   */
  fun seal(
    ctx: Context, kind: String, fromUser: String, fromDevice: String,
    text: String, recipientsJson: String, src: File?,
  ): String {
    val me = identity(ctx)
    val ck = newContentKey()
    val aad = itemAad(kind, fromUser, fromDevice)
    val payload = Spake2.seal(ck, text.toByteArray(Charsets.UTF_8), aad)
    val envelopes = envelopesJson(me, fromUser, fromDevice, kind, ck, parseRecipients(recipientsJson))

    val parts = JSONArray()
    if (src != null) {
      // Файл `.enc` сначала расшифровывается Vault-ом, затем тело режется
      // на части по PART_PLAIN_BYTES.
      val raw = src.readBytes()
      val plain = if (src.name.endsWith(".enc")) {
        Vault.decryptBytes(raw) ?: error("файл не читается")
      } else raw
      // Ceiling division with a floor of 1, so an empty file still yields one sealed empty part.
      // For example, 7000000 bytes gives (7000000 + 3144703) / 3144704 = 3 parts of 3144704,
      // 3144704 and 710592 bytes.
      val total = maxOf(1, (plain.size + PART_PLAIN_BYTES - 1) / PART_PLAIN_BYTES)
      val outDir = File(ctx.cacheDir, "box-out").apply { mkdirs() }
      // A base-36 nanoTime stamp keeps part names from separate calls apart inside the shared
      // box-out directory.
      val stamp = System.nanoTime().toString(36)
      repeat(total) { i ->
        val chunk = plain.copyOfRange(i * PART_PLAIN_BYTES, minOf(plain.size, (i + 1) * PART_PLAIN_BYTES))
        // Each part's AAD binds its index and the total. Reordering, dropping or appending parts
        // breaks the tag on open.
        val body = Spake2.seal(ck, chunk, partAad(aad, i, total))
        val f = File(outDir, "$stamp-$i")
        f.writeBytes(body)
        parts.put(f.absolutePath)
      }
    }
    return JSONObject()
      .put("payload", b64(payload))
      .put("envelopes", envelopes)
      .put("parts", parts)
      .toString()
  }

  // ——— входящее ———

  /** Открытое тело пакета или `null`, если конверт не открылся. */
  fun openText(ctx: Context, from: String, payload: String): String? {
    return try {
      val env = From(from)
      val ck = contentKey(ctx, env) ?: return null
      Spake2.open(ck, unb64(payload), env.aad).toString(Charsets.UTF_8)
    } catch (_: Exception) {
      // Every failure, including malformed JSON or base64, returns null.
      null // линия молчит без следа: на диск не течь ничему
    }
  }

  /**
   * Все части входящего пакета в один файл, зашифрованный через Vault.
   * Части открываются по порядку; после записи цели они удаляются.
   */
  fun openParts(ctx: Context, from: String, parts: List<File>, target: File): Boolean {
    // Sealing always gives at least one part, so no parts means nothing to authenticate.
    if (parts.isEmpty()) return false
    return try {
      val env = From(from)
      val ck = contentKey(ctx, env) ?: error("конверт не открылся")
      val aad = env.aad
      val out = ByteArrayOutputStream()
      parts.forEachIndexed { i, f ->
        out.write(Spake2.open(ck, f.readBytes(), partAad(aad, i, parts.size)))
      }
      // The target is written only after every part has opened. Any failure throws first and
      // leaves the parts on disk.
      Vault.writeEncrypted(target, out.toByteArray())
      for (f in parts) {
        f.delete()
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  // ——— примитивы ———

  /** Ключ содержимого из конверта, адресованного этому устройству. */
  private fun contentKey(ctx: Context, env: From): ByteArray? =
    unwrap(identity(ctx), env.fromUser, env.fromDevice, env.senderEncPub, env.myUser, env.myDevice, env.kind, env.envelope)

  fun unwrap(
    me: Identity, fromUser: String, fromDevice: String, senderEncPub: ByteArray,
    myUser: String, myDevice: String, kind: String, envelope: ByteArray,
  ): ByteArray? {
    return try {
      val info = envInfo(fromUser, fromDevice, myUser, myDevice, kind)
      val eph = ecdh(me.encPriv, senderEncPub)
      // An envelope shorter than 16 bytes throws here, and the catch turns that into null.
      val k = Spake2.hkdf(eph, envelope.copyOfRange(0, 16), info, 32)
      Spake2.open(k, envelope.copyOfRange(16, envelope.size), info)
    } catch (_: Exception) {
      null
    }
  }

  fun wrap(
    me: Identity, fromUser: String, fromDevice: String, kind: String,
    ck: ByteArray, r: Recipient,
  ): ByteArray {
    // The info binds both ends and the kind. An envelope replayed to another device or under
    // another kind fails the tag.
    val info = envInfo(fromUser, fromDevice, r.user, r.device, kind)
    // ECDH between two static keys gives the same secret for each sender/recipient pair. The fresh
    // nonce used as the HKDF salt makes k differ per envelope.
    val eph = ecdh(me.encPriv, r.encPub)
    val nonce = ByteArray(16).also { random.nextBytes(it) }
    val k = Spake2.hkdf(eph, nonce, info, 32)
    // Layout is 16 nonce bytes followed by the sealed content key. unwrap splits at the same
    // offset.
    return nonce + Spake2.seal(k, ck, info)
  }

  fun newContentKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

  fun itemAad(kind: String, fromUser: String, fromDevice: String): ByteArray =
    "vishco-item-v1|$kind|$fromUser|$fromDevice".toByteArray(Charsets.UTF_8)

  /** AAD части: AAD элемента, её номер и общее число частей. */
  fun partAad(itemAad: ByteArray, n: Int, total: Int): ByteArray =
    "vishco-part-v1|".toByteArray(Charsets.UTF_8) + itemAad + "|$n|$total".toByteArray(Charsets.UTF_8)

  private fun envInfo(
    fromUser: String, fromDevice: String, toUser: String, toDevice: String, kind: String,
  ): ByteArray =
    "vishco-env-v1|$fromUser|$fromDevice|$toUser|$toDevice|$kind".toByteArray(Charsets.UTF_8)

  fun envelopesJson(
    me: Identity, fromUser: String, fromDevice: String, kind: String,
    ck: ByteArray, recipients: List<Recipient>,
  ): JSONArray {
    val arr = JSONArray()
    for (r in recipients) {
      arr.put(
        JSONObject()
          .put("to_user", r.user)
          .put("to_device", r.device)
          .put("data", b64(wrap(me, fromUser, fromDevice, kind, ck, r),
          )),
      )
    }
    return arr
  }

  fun parseRecipients(json: String): List<Recipient> {
    val arr = JSONArray(json)
    return (0 until arr.length()).map {
      val o = arr.getJSONObject(it)
      Recipient(o.getString("user"), o.getString("device"), unb64(o.getString("encPub")))
    }
  }

  // ——— ECDH/подпись через JCA (raw P-256, r‖s) ———

  /** P-256 по raw-формату: точка X9.63, подпись r‖s по 32 байта. */

  private fun ecdh(priv: PrivateKey, otherPublicRaw: ByteArray): ByteArray {
    val ka = KeyAgreement.getInstance("ECDH")
    ka.init(priv)
    ka.doPhase(publicFromRaw(otherPublicRaw), true)
    return ka.generateSecret()
  }

  /**
   * A throwaway P-256 key pair is generated once only to obtain the curve parameters.
   */
  private val params: ECParameterSpec by lazy {
    val kp = KeyPairGenerator.getInstance("EC").run {
      initialize(ECGenParameterSpec("secp256r1")); generateKeyPair()
    }
    (kp.public as ECPublicKey).params
  }

  fun publicFromRaw(raw: ByteArray): PublicKey {
    // Only the uncompressed 65-byte form is accepted: 0x04 followed by 32-byte X and 32-byte Y.
    require(raw.size == 65 && raw[0] == 4.toByte()) { "не точка P-256" }
    val x = BigInteger(1, raw.copyOfRange(1, 33))
    val y = BigInteger(1, raw.copyOfRange(33, 65))
    val spec = ECPublicKeySpec(ECPoint(x, y), params)
    return KeyFactory.getInstance("EC").generatePublic(spec)
  }

  fun privateFromPkcs8(b: ByteArray): PrivateKey =
    KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b))

  fun rawPublic(k: PublicKey): ByteArray {
    val w = (k as ECPublicKey).w
    // 1 + 32 + 32 = 65 bytes, the same form publicFromRaw accepts.
    return byteArrayOf(4) + fixed32(w.affineX) + fixed32(w.affineY)
  }

  /** Подпись SHA256withECDSA ключом подписи устройства, в формате r‖s. */
  fun sign(me: Identity, data: ByteArray): ByteArray {
    val s = Signature.getInstance("SHA256withECDSA")
    s.initSign(me.sigPriv)
    s.update(data)
    return derToRaw(s.sign())
  }

  fun verify(sigPub: ByteArray, data: ByteArray, sig: ByteArray): Boolean {
    return try {
      val s = Signature.getInstance("SHA256withECDSA")
      s.initVerify(publicFromRaw(sigPub))
      s.update(data)
      s.verify(rawToDer(sig))
    } catch (_: Exception) {
      // Malformed keys or signatures return false instead of throwing.
      false
    }
  }

  private fun fixed32(v: BigInteger): ByteArray {
    val b = v.toByteArray()
    return when {
      // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 33 bytes.
      // The last 32 are kept, and shorter values are left-padded with zeros.
      b.size == 32 -> b
      b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
      else -> ByteArray(32 - b.size) + b
    }
  }

  private fun derToRaw(der: ByteArray): ByteArray {
    // minimal ASN.1: 30 len 02 len r 02 len s
    var p = 2
    // In long-form length, the low 7 bits count the extra length bytes to skip before the tag of
    // r.
    if (der[1].toInt() and 0x80 != 0) p += der[1].toInt() and 0x7f
    val rl = der[p + 1].toInt(); var o = p + 2
    // After r, skip its bytes plus the 02 tag and length of s. The length of s is the byte just
    // before o.
    val r = BigInteger(1, der.copyOfRange(o, o + rl)); o += rl + 2
    val sl = der[o - 1].toInt()
    val s = BigInteger(1, der.copyOfRange(o, o + sl))
    return fixed32(r) + fixed32(s)
  }

  private fun rawToDer(raw: ByteArray): ByteArray {
    fun intDer(v: ByteArray): ByteArray {
      var b = v.dropWhile { it.toInt() == 0 }.toByteArray()
      if (b.isEmpty()) b = byteArrayOf(0)
      // DER integers are signed, so a leading 0x00 keeps a value with the high bit set positive.
      // Each integer is at most 35 bytes, so the body stays under 128 and short-form lengths fit.
      if (b[0].toInt() and 0x80 != 0) b = byteArrayOf(0) + b
      return byteArrayOf(2, b.size.toByte()) + b
    }
    val body = intDer(raw.copyOfRange(0, 32)) + intDer(raw.copyOfRange(32, 64))
    return byteArrayOf(0x30, body.size.toByte()) + body
  }

  // ——— (де)сериализация ключей устройства в JSON ———

  fun toJson(id: Identity) = JSONObject()
    .put("encPriv", b64(id.encPriv.encoded))
    .put("encPub", b64(id.encPub))
    .put("sigPriv", b64(id.sigPriv.encoded))
    .put("sigPub", b64(id.sigPub))
    .toString()

  fun fromJson(s: String): Identity {
    val o = JSONObject(s)
    return Identity(
      privateFromPkcs8(unb64(o.getString("encPriv"))), unb64(o.getString("encPub")),
      privateFromPkcs8(unb64(o.getString("sigPriv"))), unb64(o.getString("sigPub")),
    )
  }

  fun b64(b: ByteArray): String = Base64.toBase64String(b)
  fun unb64(s: String): ByteArray = Base64.decode(s)

  /** Разобранный контекст входящего конверта. */
  private class From(text: String) {
    private val j = JSONObject(text)
    val kind = j.getString("kind")
    val fromUser = j.getString("fromUser")
    val fromDevice = j.getString("fromDevice")
    val senderEncPub = unb64(j.getString("senderEncPub"))
    val myUser = j.getString("myUser")
    val myDevice = j.getString("myDevice")
    val envelope = unb64(j.getString("envelope"))
    // The body AAD is rebuilt from the sender fields. It matches seal only when kind, fromUser and
    // fromDevice equal the sender's values.
    val aad: ByteArray get() = itemAad(kind, fromUser, fromDevice)
  }
}
