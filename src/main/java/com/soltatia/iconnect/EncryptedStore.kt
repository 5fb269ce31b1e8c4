/*
 * Encrypts string values with an AES-GCM key held in the Android Keystore and saves them as Base64
 * in a private shared preferences file. put encrypts with a new cipher and stores the IV it
 * generates in front of the ciphertext; get splits that prefix off and decrypts. Both fetch the
 * key through getOrCreateKey, so the key is created on first use and reused afterwards.
 */
package com.soltatia.iconnect

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/** Keeps values in shared preferences, encrypted with AES-GCM under an Android Keystore key; the IV precedes the ciphertext. */
internal class EncryptedStore(context: Context) {

    private companion object {
        const val PREFERENCES = "secure"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "iconnect.local.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * get takes the first IV_SIZE bytes of the decoded content as the IV.
         */
        const val IV_SIZE = 12
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, 0)

    fun put(name: String, value: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The IV is needed again to decrypt, so it travels with the data; doFinal has already
        // appended the GCM tag to the ciphertext.
        val content = cipher.iv + encrypted
        preferences.edit().putString(name, Base64.encodeToString(content, Base64.NO_WRAP)).apply()
    }

    /** Returns null when nothing is stored or the stored value cannot be decrypted. */
    fun get(name: String): String? {
        val stored = preferences.getString(name, null) ?: return null
        return runCatching {
            val content = Base64.decode(stored, Base64.NO_WRAP)
            // A value no longer than the IV fails here, and runCatching turns that into a null
            // result.
            require(content.size > IV_SIZE)
            val iv = content.copyOfRange(0, IV_SIZE)
            val encrypted = content.copyOfRange(IV_SIZE, content.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // 128 is the tag length in bits; a changed value or a different key makes doFinal
            // throw, which also yields null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(encrypted).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) just initialises the Keystore provider, which holds keys itself rather than
        // reading a file.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
