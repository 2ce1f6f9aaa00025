// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
// and an AES KeyGenerator whose keys are made at random, by the KeyGenParameterSpec's alias and
// size, and kept in memory for the life of the process. install() adds it as the device has it.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * This stub gives null, while the device key store gives the entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Importing a key throws in this stub, while the device key store accepts imported secret keys
     * with a KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }
    override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom) =
      throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
      val s = checkNotNull(spec) { "not initialised" }
      // The key's bytes can be read through getEncoded here, while device key store keys give
      // null. Block modes, paddings and purposes in the spec are ignored, while the device refuses
      // a key's use outside them.
      val key = SecretKeySpec(ByteArray(s.keySize / 8).also { random.nextBytes(it) }, "AES")
      keys[s.keystoreAlias] = key
      return key
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
