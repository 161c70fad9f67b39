package com.galmenex.faisuite

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

/**
 * This phone's key pair, made once in the Android Keystore and reused. The workstation keeps the
 * public key at pairing and checks every signed request with it.
 */
object DeviceIdentity {
    private const val alias = "fai_remote_device"
    private const val keyStoreType = "AndroidKeyStore"

    private fun keys(): Pair<PublicKey, PrivateKey> {
        val store = KeyStore.getInstance(keyStoreType).apply { load(null) }
        if (!store.containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, keyStoreType).apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }
        return store.getCertificate(alias).publicKey to store.getKey(alias, null) as PrivateKey
    }

    fun publicKey(): String = Base64.encodeToString(keys().first.encoded, Base64.NO_WRAP)

    fun sign(bytes: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keys().second)
            update(bytes)
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }
}
