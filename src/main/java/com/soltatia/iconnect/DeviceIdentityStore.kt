/*
 * Keeps a device key pair and an installation ID in EncryptedStore, creating and saving each on
 * first request so later calls return the same values.
 */
package com.soltatia.iconnect

import android.content.Context
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import java.util.UUID

class DeviceIdentityStore(context: Context) {
    private val store = EncryptedStore(context)

    fun getOrCreate(): KeyPair {
        // A stored key that fails to decode is replaced by a fresh pair, which overwrites the
        // stored entry.
        store.get(PRIVATE_KEY)?.let { encoded ->
            runCatching { KeyPair(Key.fromBase64(encoded)) }.getOrNull()?.let { return it }
        }
        val created = KeyPair()
        store.put(PRIVATE_KEY, created.privateKey.toBase64())
        return created
    }

    fun getOrCreateInstallationId(): String = store.get(INSTALLATION_ID) ?: UUID.randomUUID()
        .toString()
        .also { store.put(INSTALLATION_ID, it) }

    private companion object {
        const val PRIVATE_KEY = "device_private_key"
        const val INSTALLATION_ID = "installation_id"
    }
}
