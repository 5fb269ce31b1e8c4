package com.soltatia.iconnect

import org.amnezia.awg.crypto.KeyPair

class ProvisioningClient(private val testLab: Boolean) {
    fun enroll(configuration: KeyPair, installationId: String, onPending: (String) -> Unit): ProvisionedConfig = TODO()
}
