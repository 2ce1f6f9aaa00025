/*
 * Runs a code-based pairing on P-256 in which an initiator and a responder who share a short code
 * end with matching keys, and the responder uses them to send a random pairing key under AES-GCM.
 * initiate turns the code and context into the scalar w and a masked point pB. respond answers pB
 * with its own point pA, confirmation A, the wrapped key and the B confirmation it expects.
 * complete, on the initiator, rebuilds the shared point, checks confirmation A, unwraps the key
 * and returns confirmation B. Both sides must pass the same code and context, which feed w, the
 * key schedule and the AES-GCM associated data.
 */
package expo.modules.vishcostorage

import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.ECPoint
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SPAKE2 на P-256 + AES-GCM.
 */
object Spake2 {
    // Без 0/1/O/I/L — 32^8 ≈ 1.1e12, на коротком окне попыток не переберёшь.
    private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    const val CODE_LENGTH = 8

    private val params = ECNamedCurveTable.getByName("secp256r1")
    private val generator = params.g
    private val curveOrder: BigInteger = params.n
    /**
     * One SecureRandom is shared by scalars, codes, pairing keys and nonces.
     */
    private val random = SecureRandom()

    // M и N — две разные «произвольные» точки кривой, у которых дискретный
    // логарифм друг относительно друга не известен ни одной из сторон.
    // Выводятся из фиксированных строк.
    private val pointM by lazy { hashToPoint("vishco-spake2-v1 M") }

    /**
     * N masks the initiator's point and M the responder's; each side removes the other's mask, so
     * using the same point on both sides would break the match of K.
     */
    private val pointN by lazy { hashToPoint("vishco-spake2-v1 N") }

    // Точка другой стороны некорректна или подтверждение не сошлось.
    class BadCode : Exception("код не подошёл")

    /**
     * Holds the initiator's secret y, its w and the compressed pB bytes that were sent; complete
     * needs exactly this object from the matching initiate call.
     */
    class InitiatorState(
        val y: BigInteger,
        val w: BigInteger,
        val pB: ByteArray,
    )

    /**
     * pA is compressed; expectConfirmB equals what complete returns to the initiator for the same
     * exchange.
     */
    class Response(
        val pA: ByteArray,
        val confirmA: ByteArray,
        val wrappedKey: ByteArray,
        val expectConfirmB: ByteArray,
    )

    /**
     * Every decoding failure, the point at infinity and any invalid point all become BadCode, so a
     * malformed peer point looks the same as a wrong code.
     */
    private fun decode(bytes: ByteArray): ECPoint {
        val p =
            try {
                params.curve.decodePoint(bytes)
            } catch (_: Exception) {
                throw BadCode()
            }
        if (p.isInfinity || !p.isValid) throw BadCode()
        return p
    }

    /**
     * A wrong length throws IllegalArgumentException from require, not BadCode; for example
     * "abcd-efgh" normalizes to "ABCDEFGH" and passes.
     */
    private fun deriveW(
        code: String,
        context: String,
    ): BigInteger {
        val norm = normalizeCode(code)
        require(norm.length == CODE_LENGTH) { "код — $CODE_LENGTH символов" }
        val w =
            hkdf(
                norm.toByteArray(Charsets.UTF_8),
                "vishco-spake2-v1 w".toByteArray(Charsets.UTF_8),
                contextBytes(context),
                48,
            )
        // 48 HKDF bytes (384 bits) are reduced mod n, which keeps the bias of w small.
        return BigInteger(1, w).mod(curveOrder)
    }

    /** 32 байта, фиксированной длины — иначе расходится хеш под подтверждение у разных сторон. */
    private fun fixed32(v: BigInteger): ByteArray {
        // toByteArray is signed big-endian, so a value with its top bit set yields 33 bytes and
        // the leading zero is dropped, while the value 1 yields one byte and is padded to 31 zeros
        // plus 0x01.
        val b = v.toByteArray()
        if (b.size == 32) return b
        if (b.size > 32) return b.copyOfRange(b.size - 32, b.size)
        return ByteArray(32 - b.size) + b
    }

    // Перебираем счётчик, пока хеш не ляжет на кривую.
    private fun hashToPoint(label: String): ECPoint {
        // Each attempt hashes the label plus the 4-byte counter, so the result is fixed for a
        // given label.
        var counter = 0
        while (true) {
            val h =
                MessageDigest.getInstance("SHA-256").digest(
                    label.toByteArray(Charsets.UTF_8) + intBytes(counter),
                )
            try {
                // 0x02 — префикс сжатой точки, хеш служит координатой x.
                val point = params.curve.decodePoint(byteArrayOf(2) + h)
                // normalize gives affine coordinates, so later arithmetic and encodings agree on
                // both sides.
                if (point.isValid && !point.isInfinity) return point.normalize()
            } catch (_: Exception) {
            }
            counter++
        }
    }

    private fun hmac(
        key: ByteArray,
        data: ByteArray,
    ): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(32)
        mac.doFinal(out, 0)
        return out
    }

    /**
     * Writes the value as 4 bytes, big-endian.
     */
    private fun intBytes(v: Int): ByteArray = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    private fun randomScalar(): BigInteger {
        while (true) {
            // Draws 64 extra bits before reducing mod n, and the loop rejects zero, so y lies in
            // [1, n-1].
            val y = BigInteger(curveOrder.bitLength() + 64, random).mod(curveOrder)
            if (y.signum() > 0) return y
        }
    }

    private fun schedule(
        context: String,
        pA: ByteArray,
        pB: ByteArray,
        k: ECPoint,
        w: BigInteger,
    ): Keys {
        if (k.isInfinity) throw BadCode()
        // Каждое поле с префиксом длины, чтобы границы полей были однозначны.
        val th = ByteArrayOutputStream()

        // Writes a 4-byte length and then the bytes; only the context call uses the string, while
        // the other calls pass raw bytes with an empty string.
        fun putStr(
            s: String,
            bytes: ByteArray = s.toByteArray(Charsets.UTF_8),
        ) {
            th.write(intBytes(bytes.size))
            th.write(bytes)
        }

        // Both sides must write the same fields in the same order, with pA and pB as the exact
        // bytes sent.
        putStr(context)
        putStr("", pA)
        putStr("", pB)
        putStr("", k.getEncoded(false))
        putStr("", fixed32(w))
        val transcript = MessageDigest.getInstance("SHA-256").digest(th.toByteArray())
        // 96 bytes are split into the key for confirmation A, the key for confirmation B and a
        // 32-byte AES-256 key.
        val okm = hkdf(transcript, ByteArray(0), "vishco-spake2-v1 keys".toByteArray(Charsets.UTF_8), 96)
        return Keys(okm.copyOfRange(0, 32), okm.copyOfRange(32, 64), okm.copyOfRange(64, 96))
    }

    /** @return пара (ключ пары, ожидаемое подтверждение принимающей стороны) */
    @Throws(BadCode::class)
    fun complete(
        state: InitiatorState,
        context: String,
        pABytes: ByteArray,
        confirmA: ByteArray,
        wrappedKey: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        // With pA = x*G + w*M, subtracting w*M leaves x*G, and multiplying by y gives x*y*G, the
        // same point respond computes as x*(pB - w*N).
        val pA = decode(pABytes)
        // K = y*(pA - w*M)
        val k =
            pA
                .subtract(pointM.multiply(state.w))
                .multiply(state.y)
                .normalize()
        val keys = schedule(context, pABytes, state.pB, k, state.w)
        // Tag 'A' followed by pA and pB keeps this MAC apart from the B one; MessageDigest.isEqual
        // compares in constant time.
        val expectedConfirmA = hmac(keys.confirmA, byteArrayOf('A'.code.toByte()) + pABytes + state.pB)
        if (!MessageDigest.isEqual(expectedConfirmA, confirmA)) throw BadCode()
        val coupleKey =
            try {
                // A failed tag check or any other failure in open becomes BadCode.
                open(keys.enc, wrappedKey, contextBytes(context))
            } catch (_: Exception) {
                throw BadCode()
            }
        val expectConfirmB = hmac(keys.confirmB, byteArrayOf('B'.code.toByte()) + pABytes + state.pB)
        return coupleKey to expectConfirmB
    }

    /** HKDF-SHA256 (RFC 5869). */
    fun hkdf(
        ikm: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        len: Int,
    ): ByteArray {
        // Output length len is passed straight through to the generator.
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info))
        val out = ByteArray(len)
        hkdf.generateBytes(out, 0, len)
        return out
    }

    fun initiate(
        code: String,
        context: String,
    ): InitiatorState {
        val w = deriveW(code, context)
        val y = randomScalar()
        // pB = y*G + w*N
        val pB = generator.multiply(y).add(pointN.multiply(w)).normalize()
        return InitiatorState(y, w, pB.getEncoded(true))
    }

    fun newCode(): String {
        val sb = StringBuilder(CODE_LENGTH)
        // Each of the 8 characters comes from 32 symbols, so there are 32^8 codes.
        repeat(CODE_LENGTH) { sb.append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        return sb.toString()
    }

    fun newCoupleKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /**
     * Upper-cases and drops every character outside ALPHABET, including spaces, dashes and the
     * excluded 0/1/O/I/L.
     */
    fun normalizeCode(code: String): String = code.uppercase().filter { it in ALPHABET }

    /**
     * Общий AES-GCM: [12 байта nonce][шифротекст+tag].
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(
        key: ByteArray,
        sealed: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce and the tag is 128 bits, so the input must be at least
        // 28 bytes.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /**
     * Ответ на pB инициатора: своя точка, подтверждение A, ключ пары,
     * зашифрованный общим ключом, и ожидаемое подтверждение B.
     */
    fun respond(
        code: String,
        context: String,
        pBBytes: ByteArray,
        coupleKey: ByteArray,
    ): Response {
        val w = deriveW(code, context)
        // pB is decoded before any work, so a bad point fails early with BadCode.
        val pB = decode(pBBytes)
        val y = randomScalar()
        // pA = y*G + w*M
        val pABytes = generator.multiply(y).add(pointM.multiply(w)).normalize().getEncoded(true)
        // K = y*(pB - w*N)
        val k = pB.subtract(pointN.multiply(w)).multiply(y).normalize()
        val keys = schedule(context, pABytes, pBBytes, k, w)
        val confirmA = hmac(keys.confirmA, byteArrayOf('A'.code.toByte()) + pABytes + pBBytes)
        // The context is also the AAD, so the wrapped key opens only under the same context.
        val wrappedKey = seal(keys.enc, coupleKey, contextBytes(context))
        val expectConfirmB = hmac(keys.confirmB, byteArrayOf('B'.code.toByte()) + pABytes + pBBytes)
        return Response(pABytes, confirmA, wrappedKey, expectConfirmB)
    }

    fun seal(
        key: ByteArray,
        plain: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        // A fresh nonce is prepended on each call; a 32-byte pairing key seals to 12 + 32 + 16 =
        // 60 bytes.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plain)
    }

    private fun contextBytes(context: String): ByteArray = context.toByteArray(Charsets.UTF_8)

    /**
     * Keys never leave this object; schedule builds them and only confirmation and wrapping use
     * them.
     */
    private class Keys(
        val confirmA: ByteArray,
        val confirmB: ByteArray,
        val enc: ByteArray,
    )
}
