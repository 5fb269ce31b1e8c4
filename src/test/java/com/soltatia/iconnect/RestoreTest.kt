/*
 * Checks what a relaunched activity shows once a connection exists or has been ended. It must find
 * a running Xray or AmneziaWG connection and show it on, and show off when nothing runs. For
 * AmneziaWG, it must also reconnect by itself when traffic or the server goes away.
 */
package com.soltatia.iconnect

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class RestoreTest : AppTest() {
    @Test
    fun relaunchFindsTheRunningXrayServiceOn() {
        enrolAndConnect()
        relaunch()
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.XRAY_REALITY, activity.activeTransport)
    }

    @Test
    fun relaunchWithNothingRunningShowsOff() {
        enrolAndConnect()
        press()
        awaitStatus(text(R.string.status_off))
        relaunch()
        // The status passes through connecting while the relaunch looks for a running service, so
        // the test waits that out before asserting off.
        waitFor { status() != text(R.string.status_connecting) }
        assertEquals(text(R.string.status_off), status())
        assertEquals(MainActivity.Transport.NONE, activity.activeTransport)
    }

    @Test
    fun relaunchRestoresAwgAndItsHealthMonitorReconnectsWhenTrafficStops() {
        editBundle { killReality() }
        enrolAndConnect()
        relaunch()
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)
        // Traffic stops passing; the next 15 s check finds the tunnel unhealthy.
        StandInServers.dns.stop()
        // Robolectric's SystemClock.sleep advances the simulated clock instead of blocking, and
        // that is what makes the next check due.
        SystemClock.sleep(15_000)
        awaitStatus(text(R.string.status_connecting))
        StandInServers.dns.start()
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)
    }

    @Test
    fun lostAwgStatusShowsConnectingAndReconnects() {
        editBundle { killReality() }
        enrolAndConnect()
        // No button press follows, so the app itself must notice the lost server, show connecting,
        // and restore the same transport once the server is back.
        StandInServers.awg.stop()
        awaitStatus(text(R.string.status_connecting))
        StandInServers.awg.start()
        awaitStatus(text(R.string.status_on))
        assertEquals(MainActivity.Transport.AMNEZIA_WG, activity.activeTransport)
    }
}
