// STAND-IN for the device's Android Keystore, which Robolectric does not have. A plain JCA
// provider named "AndroidKeyStore": EC key pairs made for a KeyGenParameterSpec alias and a key
// store that holds them in memory. Registered by the tests and by DeviceStart; never in the app.
package com.galmenex.faisuite.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as? KeyGenParameterSpec)?.keystoreAlias
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.")
        }

        override fun generateKeyPair(): KeyPair {
            // Always makes a P-256 pair and reads nothing from the spec but the alias, whereas
            // Android Keystore also applies the spec's curve, purposes and digests.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            keys[checkNotNull(alias) { "Generator not initialized." }] = pair
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        /**
         * The private key is an ordinary software key whose encoding can be read, unlike Android
         * Keystore keys, whose getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        /**
         * This certificate is not an X509Certificate, whereas Android Keystore hands out a
         * self-signed X.509 certificate for each generated key.
         */
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the key pair generator.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the key pair generator.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not stored.")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keystore is not written out.")
    }

    /** Carries a generated public key the way the device keystore hands it out. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        override fun toString() = "Device key ${key.algorithm}"
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("Not signed.")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("Not signed.")
    }

    companion object {
        private const val NAME = "AndroidKeyStore"

        private val keys = ConcurrentHashMap<String, KeyPair>()

        /** Registers a new, empty keystore (replacing one a previous sandbox registered). */
        fun install() {
            keys.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
