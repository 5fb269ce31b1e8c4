package com.soltatia.iconnect

import android.app.Activity
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.host.AndroidHost
import stubs.servers.StandInServers
import xray.XrayCore

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTest() {
    private val backend get() = AndroidConnectionRuntime.backend(activity)

    /**
     * Counts live descendant processes of the test JVM whose command line contains libck-client; a
     * process with no readable command line counts as an empty string.
     */
    private fun cloakClients() = ProcessHandle.current().descendants().filter { "libck-client" in it.info().commandLine().orElse("") }.count()

    @Test
    fun turnsOnThroughRealityAndOffWithEveryTransportStopped() {
        enrolAndConnect()
        assertEquals(MainActivity.Transport.XRAY_REALITY, activity.activeTransport)
        assertTrue(XrayCore.isRunning())
        press()
        awaitStatus(text(R.string.status_off))
        assertFalse(XrayCore.isRunning())
        assertEquals(MainActivity.Transport.NONE, activity.activeTransport)
    }

    /**
     * With Reality dead, both the transport key and its per-server key "vless-reality:reality-1"
     * get a cooldown in the future, while AWG, which succeeded, keeps 0.
     */
    @Test
    fun deadRealityServerFailsOverToAwgAndCoolsDown() {
        editBundle { killReality() }
        enrolAndConnect()
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)
        val store = TunnelConfigStore(activity)
        assertTrue(store.cooldownUntil("vless-reality") > System.currentTimeMillis())
        assertTrue(store.cooldownUntil("vless-reality:reality-1") > System.currentTimeMillis())
        assertEquals(0L, store.cooldownUntil("amneziawg"))
    }

    /**
     * Exactly one Cloak client runs while connected, reconnecting after relaunch keeps Cloak
     * active, and turning off leaves none running.
     */
    @Test
    fun cloakComesUpWhenRealityAndAwgFailAndStopsWithItsProcess() {
        editBundle { killReality(); killAwg() }
        enrolAndConnect()
        assertEquals(MainActivity.Transport.CLOAK_OPENVPN, activity.activeTransport)
        assertEquals(1L, cloakClients())
        // Port 1 is only an argument for building the profile text, which must start with "client"
        // and embed a CA certificate block.
        val profile = TunnelConfigStore(activity).loadCloakOpenVpnServers().single().openVpnProfile(1)
        assertTrue(profile.startsWith("client\n") && "\n<ca>\n-----BEGIN CERTIFICATE-----\n" in profile)
        relaunch()
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.CLOAK_OPENVPN, activity.activeTransport)
        press()
        awaitStatus(text(R.string.status_off))
        assertEquals(0L, cloakClients())
    }

    @Test
    fun everyTransportFailingShowsTheErrorAndReportsIt() {
        // A configured endpoint that is not https leaves the report to the built-in one.
        editBundle { killReality(); killAwg(); killCloak(); put("diagnosticsUrl", "http://diagnostics.example/v1/diagnostics") }
        launch()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        StandInServers.provisioning.approve(StandInServers.provisioning.pendingCodes().single())
        awaitStatus("Все варианты подключения недоступны")
        assertEquals(text(R.string.try_again), button().text)
        waitFor { StandInServers.diagnostics.reports().any { "total-failure" in it } }
        val report = StandInServers.diagnostics.reports().single { "total-failure" in it }
        // AWG's one server had what was left of its 5 s budget, in whole seconds.
        assertTrue(Regex("server=awg-1 stage=started durationMs=0 reason=timeout-seconds-[45] ") in report)
        // Each of the three servers must appear with a failed stage in the same report.
        assertTrue(listOf("reality-1", "awg-1", "cloak-1").all { "server=$it stage=failed" in report })
    }

    /**
     * A copy of the AWG server as awg-2 keeps the AWG attempt going long enough to press while the
     * second-variant status shows.
     */
    @Test
    fun turningOffDuringAnAttemptEndsTheConnectForGood() {
        editBundle { killReality(); killAwg(); getJSONArray("awg").put(JSONObject(server("awg").toString()).put("serverId", "awg-2")) }
        launch()
        waitFor { StandInServers.provisioning.pendingCodes().isNotEmpty() }
        StandInServers.provisioning.approve(StandInServers.provisioning.pendingCodes().single())
        awaitStatus(text(R.string.status_variant_2))
        press()
        awaitStatus(text(R.string.status_off))
        // Six seconds is past AWG's 5 s budget; the single pump afterwards lets late callbacks run
        // before checking that the status stayed off.
        Thread.sleep(6_000)
        waitFor { true }
        assertEquals(text(R.string.status_off), status())
        assertEquals(0L, cloakClients())
        // A cancelled attempt is no failure: neither AWG nor its servers cool down.
        val store = TunnelConfigStore(activity)
        assertEquals(listOf(0L, 0L, 0L), listOf("amneziawg", "amneziawg:awg-1", "amneziawg:awg-2").map(store::cooldownUntil))
    }

    @Test
    fun refusedVpnPermissionShowsTheError() {
        enrolAndConnect()
        press()
        awaitStatus(text(R.string.status_off))
        // A non-null prepare Intent means the system must ask the user, and the test then answers
        // that request with RESULT_CANCELED.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        press()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(text(R.string.permission_required), status())
    }

    /**
     * AWG is active because Reality is dead; with the diagnostics server unreachable the enqueued
     * upload cannot finish, so it is still there for finishApp to cancel.
     */
    @Test
    fun finishingTheAppStopsEveryTransportAndCancelsDiagnosticWork() {
        editBundle { killReality() }
        enrolAndConnect()
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)
        StandInServers.diagnostics.reachable = false
        DiagnosticMessagingService.enqueue(activity, "upload")
        val work = WorkManager.getInstance(activity)
        finishApp()
        waitFor { XrayCore.isRunning().not() && work.getWorkInfosForUniqueWork("diagnostic-upload").get().all { it.state == WorkInfo.State.CANCELLED } }
        // The AWG backend is looked up through the application, because the activity is gone after
        // finishApp.
        assertEquals(org.amnezia.awg.backend.Tunnel.State.DOWN, AndroidConnectionRuntime.backend(AndroidHost.application).getState(AndroidConnectionRuntime.tunnel))
    }
}
