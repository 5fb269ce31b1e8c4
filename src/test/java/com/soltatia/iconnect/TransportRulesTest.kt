/*
 * Unit-tests four decision rules of the transport layer using plain inputs and an injected clock.
 * The first is a barrier that waits for each named source to confirm a stop. The others are the
 * lifecycle of one server attempt, the mapping of service status events to actions, and which
 * policy JSON is accepted.
 */
package com.soltatia.iconnect

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportRulesTest {
    @Test
    fun stopBarrierPassesOnlyWhenEverySourceConfirmsOnce() {
        TransportStopBarrier(setOf("awg", "xray"), 1_000).apply {
            respond("awg", true)
            respond("xray", true)
            // A false that arrives after xray has already confirmed does not undo the
            // confirmation, so awaitStopped returns.
            respond("xray", false)
        }.awaitStopped()
        val refused = TransportStopBarrier(setOf("awg", "xray"), 1_000).apply {
            // A refusal from one source makes awaitStopped throw, with that source named in the
            // message.
            respond("xray", false)
            respond("awg", true)
        }
        assertEquals(
            "Не удалось подтвердить отключение VPN (xray)",
            assertThrows(IllegalStateException::class.java) { refused.awaitStopped() }.message,
        )
        val silent = TransportStopBarrier(setOf("awg", "cloak"), 50).apply {
            respond("awg", true)
            // An answer from a source outside the set is ignored. Cloak never answers, so the 50
            // ms limit runs out and the message names cloak.
            respond("unknown", true)
        }
        assertEquals(
            "Предыдущий вариант VPN не остановился вовремя (cloak)",
            assertThrows(IllegalStateException::class.java) { silent.awaitStopped() }.message,
        )
    }

    @Test
    fun serverAttemptActivatesOnceReadyAndOnlyAnActiveOneAsksForRecovery() {
        var now = 0L
        val attempt = ServerAttemptResult(1_000) { now }
        assertFalse(attempt.connected())
        attempt.awaitReady()
        assertTrue(attempt.activate {})
        assertTrue(attempt.connected())
        // On an active attempt, failed() asks for recovery and records the failure.
        assertTrue(attempt.failed())
        assertTrue(attempt.hasFailed())

        val refused = ServerAttemptResult(1_000) { now }
        // Before activation, failed() does not ask for recovery, yet it still marks the attempt,
        // so awaitReady then throws.
        assertFalse(refused.failed())
        assertThrows(IllegalStateException::class.java) { refused.awaitReady() }

        val late = ServerAttemptResult(1_000) { now }
        // Moving the injected clock far past the 1,000 limit expires the attempt, so it neither
        // connects nor activates.
        now += 2_000_000_000L
        assertFalse(late.connected())
        assertFalse(late.activate {})
        assertFalse(late.isActive())
    }

    @Test
    fun serviceStatusObservationTellsAbsentStoppedAndRecovery() {
        // STOPPED with no earlier event means the service was never there, whereas after
        // CONNECTING it is a real stop.
        assertEquals(ServiceStatusObservation.Action.ABSENT, ServiceStatusObservation().receive(ServiceStatusObservation.Event.STOPPED))
        ServiceStatusObservation().apply {
            assertEquals(ServiceStatusObservation.Action.CONNECTING, receive(ServiceStatusObservation.Event.CONNECTING))
            assertEquals(ServiceStatusObservation.Action.STOPPED, receive(ServiceStatusObservation.Event.STOPPED))
            assertEquals(ServiceStatusObservation.Action.IGNORE, receive(ServiceStatusObservation.Event.CONNECTED))
        }
        ServiceStatusObservation().apply {
            assertEquals(ServiceStatusObservation.Action.RECOVER, receive(ServiceStatusObservation.Event.ERROR))
            // Once recovery has been asked for, expiry asks for nothing more. A fresh observation
            // that expires with no event asks for recovery.
            assertEquals(ServiceStatusObservation.Action.IGNORE, expire())
        }
        assertEquals(ServiceStatusObservation.Action.RECOVER, ServiceStatusObservation().expire())
        ServiceStatusObservation().apply {
            receive(ServiceStatusObservation.Event.CONNECTED)
            assertEquals(ServiceStatusObservation.Action.IGNORE, expire())
        }
    }

    @Test
    fun policyTakesOnlyTheTwoKnownOrdersWithinItsRanges() {
        val legacyOrder = listOf("amneziawg", "vless-reality", "cloak-openvpn")
        // The legacy order comes back unchanged, while a different permutation of the same three
        // names is rejected.
        assertEquals(legacyOrder, TransportPolicy.fromJson(JSONObject().put("order", JSONArray(legacyOrder))).connectionOrder)
        val reordered = JSONObject().put("order", JSONArray(listOf("cloak-openvpn", "amneziawg", "vless-reality")))
        assertThrows(IllegalArgumentException::class.java) { TransportPolicy.fromJson(reordered) }
        // A totalTimeoutSeconds of 10 and an amneziawg attempt timeout of 61 both fall outside the
        // accepted ranges.
        assertThrows(IllegalArgumentException::class.java) { TransportPolicy.fromJson(JSONObject().put("totalTimeoutSeconds", 10)) }
        val slowAwg = JSONObject().put("attemptTimeoutSeconds", JSONObject().put("amneziawg", 61))
        assertThrows(IllegalArgumentException::class.java) { TransportPolicy.fromJson(slowAwg) }
    }
}
