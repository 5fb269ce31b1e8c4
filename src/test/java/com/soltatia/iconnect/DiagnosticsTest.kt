package com.soltatia.iconnect

import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest : AppTest() {
    private val diagnostics = StandInServers.diagnostics
    private val targets = StandInServers.file("diagnostic-task.json").readText()

    /** Delivers a message to DiagnosticMessagingService as Firebase would. */
    private fun firebase(deliver: DiagnosticMessagingService.() -> Unit) =
        Robolectric.buildService(DiagnosticMessagingService::class.java).create().get().deliver()

    /**
     * A data message of type diagnostic-health carrying the requestId, delivered to a freshly
     * created service instance.
     */
    private fun push(requestId: String) = firebase {
        onMessageReceived(RemoteMessage.Builder("iconnect@fcm.googleapis.com")
            .addData("type", "diagnostic-health").addData("requestId", requestId).build())
    }

    /**
     * singleOrNull gives null both when no report has this requestId and when more than one has.
     */
    private fun reportFor(requestId: String) =
        diagnostics.reports().map(::JSONObject).singleOrNull { it.optString("requestId") == requestId }?.getString("clientLog")

    /**
     * The unique work name is "diagnostic-" plus the request id, or plus "upload" for the report
     * upload.
     */
    private fun work(name: String) = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("diagnostic-$name").get()

    /** Pushes a task and waits until its work has ended; whether the worker sent a report. */
    private fun pushAndSettle(requestId: String): Boolean {
        val before = diagnostics.reports().size
        push(requestId)
        // all is true on an empty list, so a push that enqueued no work ends the wait at once.
        waitFor { work(requestId).all { it.state.isFinished } }
        return diagnostics.reports().size > before
    }

    @Test
    fun pushedHealthCheckReportsEachTargetOverThePhysicalNetwork() {
        enrolAndConnect()
        val requestId = diagnostics.addTask(targets)
        assertTrue(pushAndSettle(requestId))
        val report = requireNotNull(reportFor(requestId))
        assertTrue(Regex("server=device stage=requested .* reason=active-vpn") in report)
        // Target 0 resolves to loopback, so its DNS check succeeds within the 3000 ms stage.
        assertTrue(Regex("server=target-0 stage=dns-timeout-3000 .* reason=dns-ok:127.0.0.1 ") in report)
        // A loopback address is not public, so the tcp target is refused before any connection.
        assertTrue(Regex("server=target-1 stage=tcp-timeout-3000 .* reason=invalid-target ") in report)
    }

    @Test
    fun newTokenAndResumeRegisterAndTheInboxHandsOverATask() {
        enrolAndConnect()
        firebase { onNewToken("push-token-1") }
        waitFor { diagnostics.registrations().any { it.pushToken == "push-token-1" } }
        val requestId = diagnostics.addTask(targets)
        // Ten minutes pass on the device clock before the relaunch, whose resume must register
        // again and fetch the task from the inbox.
        SystemClock.sleep(600_000)
        relaunch()
        waitFor { reportFor(requestId) != null }
    }

    @Test
    fun workerSkipsRepeatsTooFrequentAndOutOfWindowTasks() {
        enrolAndConnect()
        val first = diagnostics.addTask(targets)
        val second = diagnostics.addTask(targets)
        assertTrue(pushAndSettle(first))
        // The second task, right after the first, is skipped as too frequent.
        assertFalse(pushAndSettle(second))
        // A minute later (the last run's time set back): a task already run is still skipped, and so
        // is one that expires more than ten minutes ahead.
        EncryptedStore(activity).put("diagnostic_last_run", "0")
        assertFalse(pushAndSettle(first))
        // The 900-second ttl puts its expiry fifteen minutes ahead, outside the ten-minute window.
        assertFalse(pushAndSettle(diagnostics.addTask(targets, ttlSeconds = 900)))
        // Unlike the first, the second task never ran, so with the last-run time reset it now
        // sends a report.
        assertTrue(pushAndSettle(second))
    }

    @Test
    fun queuedReportsAreCappedKeptOnRefusalAndSentOnTheNextStart() {
        val token = StandInServers.bundle().getString("diagnosticsToken")
        val urls = listOf("https://diagnostics.vpn.example/v1/diagnostics")
        val reporter = TransportDiagnosticReporter(stubs.host.AndroidHost.application)
        reporter.record("all", "configured", "total-failure", 0, "test")
        diagnostics.reachable = false
        // Two reports are queued while the server refuses connections.
        repeat(2) { reporter.queueReport(urls, token) }
        diagnostics.reachable = true
        editBundle { put("diagnosticsToken", "x".repeat(40)) }
        reporter.retryQueued()
        // retryQueued against a bundle carrying a different 40-character token must keep the
        // reports queued.
        assertTrue(reporter.hasQueued())
        StandInServers.bundleFile = StandInServers.file("bundle.json")
        launch()
        waitFor { !reporter.hasQueued() }
        assertEquals(3, diagnostics.reports().size)
    }

    @Test
    fun uploadWorkRetriesUntilTheServerAcknowledges() {
        enrolAndConnect()
        diagnostics.reachable = false
        val reporter = TransportDiagnosticReporter(activity)
        // An empty URL list and the stored token; the first run of the upload work fails while the
        // server is unreachable.
        reporter.queueReport(emptyList(), TunnelConfigStore(activity).loadDiagnosticsToken())
        // ENQUEUED with runAttemptCount 1 means WorkManager scheduled a retry after that failed
        // run.
        waitFor { work("upload").single().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        assertTrue(reporter.hasQueued())
        diagnostics.reachable = true
        // Once the server is reachable the retry succeeds and the queue empties.
        waitFor { work("upload").single().state == WorkInfo.State.SUCCEEDED }
        assertFalse(reporter.hasQueued())
    }
}
