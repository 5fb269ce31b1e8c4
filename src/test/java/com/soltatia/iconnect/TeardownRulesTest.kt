/*
 * Unit-tests the rules for ending transport work, with no Android involved. A stale work ticket
 * may neither publish nor replace. An unconfirmed native stop blocks every later stop and keeps
 * the owner held. A process ignoring SIGTERM is forced or reported, and a worker is asked to stop
 * until it ends or a deadline passes. Each stop that cannot be confirmed is expected to throw
 * IllegalStateException.
 */
package com.soltatia.iconnect

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TeardownRulesTest {
    @Test
    fun newerWorkMakesOlderTicketsStaleAndClosedWorkTakesNone() {
        val work = SerialTransportWork(Executors.newSingleThreadExecutor())
        val running = CountDownLatch(1)
        // The latch ensures the first job is already running on the executor's only thread, so the
        // replace below happens while it is in progress.
        val first = requireNotNull(work.replace { running.countDown(); Thread.sleep(5_000) })
        running.await()
        val second = requireNotNull(work.replace {})
        // A stale ticket must not run its block, and error() would fail the test if it did.
        assertFalse(first.publish { error("a stale ticket published") })
        assertTrue(second.publish {})
        assertNull(work.replaceIfCurrent(first) {})
        val cleaned = CountDownLatch(1)
        work.close { cleaned.countDown() }
        assertTrue(cleaned.await(5, TimeUnit.SECONDS))
        assertFalse(second.isCurrent())
        assertNull(work.replace {})
    }

    @Test
    fun unconfirmedNativeStopFailsEveryLaterStopAndKeepsTheOwner() {
        val proof = NativeTeardownProof()
        val owner = ProcessTransportOwner<String>().apply { acquire("first") }
        var stops = 0
        // An unknown state counts as still running: nothing is released.
        assertThrows(IllegalStateException::class.java) {
            proof.stop(stop = { stops++; true }, running = { null }, release = { owner.release("first") })
        }
        // This call throws without invoking stop, which is why the counter stays at 1.
        assertThrows(IllegalStateException::class.java) { proof.stop({ stops++; true }, { false }, {}) }
        assertEquals(1, stops)
        assertTrue(proof.uncertain)
        // The owner still holds "first" because the release never ran.
        assertThrows(IllegalStateException::class.java) { owner.acquire("second") }
        assertTrue(NativeTeardownProof.canSkipNativeStop(running = false, nativeStartAttempted = false, hasOwner = false))
        assertFalse(NativeTeardownProof.canSkipNativeStop(running = false, nativeStartAttempted = false, hasOwner = true))
        assertTrue(NativeTeardownProof.mayTerminateIsolatedXray("com.soltatia.iconnect:xray", "com.soltatia.iconnect"))
        assertFalse(NativeTeardownProof.mayTerminateIsolatedXray("com.soltatia.iconnect", "com.soltatia.iconnect"))
    }

    @Test
    fun cloakProcessIgnoringTerminationIsForcedOrReportedUnconfirmed() {
        // The 200 ms pause lets the shell install its trap before the test sends the termination
        // request.
        fun stubborn() = ProcessBuilder("sh", "-c", "trap '' TERM; while true; do sleep 1; done").start().also { Thread.sleep(200) }
        val forcedOnce = stubborn()
        var forced = false
        OwnedProcessTermination.stop(forcedOnce, force = { forced = true; it.destroyForcibly() }, gracefulMillis = 300)
        assertTrue(forced)
        assertFalse(forcedOnce.isAlive)
        val survivor = stubborn()
        assertThrows(IllegalStateException::class.java) {
            // A force callback that does nothing leaves the process alive, so after both waits the
            // stop must be reported as unconfirmed.
            OwnedProcessTermination.stop(survivor, force = {}, gracefulMillis = 100, forcedMillis = 100)
        }
        survivor.destroyForcibly()
    }

    @Test
    fun engineWorkerIsAskedToStopUntilItFinishesOrReportedUnconfirmed() {
        val running = CountDownLatch(1)
        val engine = CountDownLatch(1)
        var requests = 0
        val worker = OwnedWorker("engine") {
            running.countDown()
            // runCatching swallows interruptions, so only the latch can end this worker. awaitStop
            // has to keep asking, and the third request is the one that releases it.
            while (engine.count > 0) runCatching { engine.await() }
        }
        worker.start()
        running.await()
        worker.awaitStop(2_000) { if (++requests == 3) engine.countDown() }
        assertTrue(worker.isFinished)
        assertEquals(3, requests)
        val stuckRunning = CountDownLatch(1)
        val stuck = OwnedWorker("stuck") { stuckRunning.countDown(); while (true) runCatching { Thread.sleep(60_000) } }
        stuck.start()
        stuckRunning.await()
        assertThrows(IllegalStateException::class.java) { stuck.awaitStop(100) }
    }
}
