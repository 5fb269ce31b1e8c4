package com.soltatia.iconnect

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.servers.ProvisioningServer
import stubs.servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class EnrolmentTest : AppTest() {
    @Test
    fun firstStartShowsTheApprovalCodeThenConnects() {
        launch()
        // Both conditions are needed because a code can exist on the server before the screen has
        // left the provisioning text, and the status check below would then race it.
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() && status() != text(R.string.status_provisioning) }
        // single() also fails the test unless the app requested exactly one code.
        val code = StandInServers.provisioning.pendingCodes().single()
        assertEquals(activity.getString(R.string.approval_code, code), status())
        assertEquals(text(R.string.please_wait), button().text)
        assertFalse(button().isEnabled)
        // The device is ready while Android asks the user for the VPN permission.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        StandInServers.provisioning.approve(code)
        awaitStatus(text(R.string.device_ready))
        // The VPN consent screen was started for a result, and answering it with RESULT_OK is the
        // user allowing the VPN.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.XRAY_REALITY, activity.activeTransport)
    }

    @Test
    fun unreachableServiceShowsTheErrorAndTheButtonTriesAgain() {
        StandInServers.provisioning.reachable = false
        launch()
        awaitStatus("Сервис регистрации недоступен")
        assertEquals(text(R.string.try_again), button().text)
        StandInServers.provisioning.reachable = true
        press()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        awaitStatus(activity.getString(R.string.approval_code, StandInServers.provisioning.pendingCodes().single()))
    }

    @Test
    fun refusalAndMalformedBundleShowTheirMessages() {
        launch()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        StandInServers.provisioning.refuse(StandInServers.provisioning.pendingCodes().single())
        awaitStatus(ProvisioningServer.REFUSED)

        StandInServers.stop()
        StandInServers.start()
        // A reality server with port 0 makes the approved bundle malformed, and the last assertion
        // checks that nothing from it was stored.
        editBundle { server("reality").put("port", 0) }
        press()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        StandInServers.provisioning.approve(StandInServers.provisioning.pendingCodes().single())
        awaitStatus("Сервис прислал некорректную конфигурацию")
        assertFalse(TunnelConfigStore(activity).hasConfig())
    }

    @Test
    fun connectRefreshesTheStoredConfigurationOrFallsBackToIt() {
        enrolAndConnect()
        press()
        awaitStatus(text(R.string.status_off))
        editBundle { killReality() }
        press()
        awaitStatus(text(R.string.status_on))
        // The store holds the bundle as edited by killReality, with its reality port at DEAD_PORT,
        // so this connect refreshed the configuration before falling back to AmneziaWG.
        assertEquals(DEAD_PORT, TunnelConfigStore(activity).loadRealityServers().single().port)
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)

        press()
        awaitStatus(text(R.string.status_off))
        StandInServers.provisioning.reachable = false
        // With the service unreachable, the connect still succeeds on the stored configuration,
        // which keeps the dead port.
        press()
        awaitStatus(text(R.string.status_on))
        assertEquals(DEAD_PORT, TunnelConfigStore(activity).loadRealityServers().single().port)
    }
}
