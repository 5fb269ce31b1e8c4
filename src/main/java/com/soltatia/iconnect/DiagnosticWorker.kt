/*
 * Runs one diagnostic job per WorkManager request, chosen by the "requestId" input. "upload"
 * flushes queued reports, "register" and "discover" post device details (with "discover" also
 * pulling one inbox message), and a 32-character hex id fetches a health task and probes its
 * targets. Probes run over a non-VPN internet network when one exists, each bounded by its own
 * timeout and a shared 20-second budget, and their results feed a reporter that queues a report at
 * the end. The inbox or probe deadline currently in use is published in volatile fields so that
 * onStopped can close it from another thread.
 */
package com.soltatia.iconnect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import org.json.JSONObject

class DiagnosticWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Lock shared by every instance, so doWork bodies run one at a time in this process, including
     * the read-modify-write of the seen list and last-run time in the store.
     */
    companion object { private val GATE = Any() }
    /**
     * Non-null only while the matching resource is open; volatile so the thread calling onStopped
     * sees the current value.
     */
    @Volatile private var inbox: DiagnosticInbox? = null
    @Volatile private var activeProbe: ProbeDeadline? = null

    /**
     * Closing the open inbox or deadline lets a blocking fetch or probe end early; null fields
     * mean nothing is in progress.
     */
    override fun onStopped() {
        inbox?.close()
        activeProbe?.close()
        super.onStopped()
    }
    override fun doWork() = synchronized(GATE) {
        val token = TunnelConfigStore(applicationContext).loadDiagnosticsToken()
        // A blank token means diagnostics are not configured, so the job succeeds instead of
        // retrying.
        if (token.isBlank()) return@synchronized Result.success()
        val store = EncryptedStore(applicationContext)
        val id = inputData.getString("requestId") ?: return@synchronized Result.failure()
        try {
            if (id == "upload") {
                val reporter = TransportDiagnosticReporter(applicationContext)
                reporter.retryQueued()
                // Retries only on attempts 0 and 1, so reports still queued on the third attempt
                // end in success rather than retrying again.
                return@synchronized if (reporter.hasQueued() && runAttemptCount < 2) Result.retry() else Result.success()
            }
            if (id == "register" || id == "discover") {
                val pushToken = store.get("diagnostic_push_token").orEmpty()
                request("/v1/diagnostics/devices", token, JSONObject().put("pushToken", pushToken).put("appVersion", "1.1.10").put("deviceName", DiagnosticText.utf8Prefix("${Build.MANUFACTURER} ${Build.MODEL}", 120)))
                TransportDiagnosticReporter(applicationContext).retryQueued()
                // The inbox is published before fetch so a stop can close it, and isStopped is
                // checked again because a stop can arrive between construction and fetch.
                if (id == "discover" && !isStopped) { DiagnosticInbox(applicationContext).use { inbox = it; if (!isStopped) it.fetch(0)?.let { enqueued -> DiagnosticMessagingService.enqueue(applicationContext, enqueued) } }; inbox = null }
                return@synchronized Result.success()
            }
            // Only lowercase 32-character hex ids reach the path below, so no slash or query
            // character can enter the URL.
            if (Regex("[a-f0-9]{32}").matches(id).not()) return@synchronized Result.failure()
            val task = request("/v1/diagnostics/tasks/$id", token)
            val now = System.currentTimeMillis()
            if (task.optString("id") != id || task.optString("mode") != "health") return@synchronized Result.success()
            // Example: now = 1,000,000,000 ms gives 1,000,000 s, so expiresAt must lie in
            // 1,000,001..1,000,600, at least one second and at most ten minutes ahead; a missing
            // value reads as 0 and is skipped.
            if (now / 1000 + 1 > task.optLong("expiresAt") || task.optLong("expiresAt") > now / 1000 + 600) return@synchronized Result.success()
            // A missing or unparsable last run counts as 0, so the 60-second spacing applies only
            // after a recorded run.
            if (id in store.get("diagnostic_seen")?.split(',').orEmpty() || now - (store.get("diagnostic_last_run")?.toLongOrNull() ?: 0L) < 60_000) return@synchronized Result.success()
            // Keeps the newest 32 ids and is written before probing, so a retry after a later
            // exception refetches the task but stops at the seen check.
            store.put("diagnostic_seen", (store.get("diagnostic_seen")?.split(',').orEmpty() + id).takeLast(32).joinToString(","))
            store.put("diagnostic_last_run", now.toString())
            val reporter = TransportDiagnosticReporter(applicationContext, id)
            val manager = applicationContext.getSystemService(ConnectivityManager::class.java)
            val active = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(active)
            // VPN is tested first, so a VPN running over Wi-Fi is reported as active-vpn.
            reporter.record("diagnostic", "device", "requested", 0, when { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "active-vpn"; capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"; capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"; else -> "unknown-network" })
            // First internet-capable network that is not a VPN, so probes bypass the tunnel.
            val physical = manager.allNetworks.firstOrNull { network ->
                val value = manager.getNetworkCapabilities(network)
                value?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true && value.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not()
            }
            // Monotonic deadline shared by all targets, so wall-clock changes do not stretch it.
            val overall = SystemClock.elapsedRealtime() + 20_000
            val probe = physical?.let { DiagnosticNetworkProbe(manager, it) }
            val targets = task.optJSONArray("targets")
            // More than four targets throws here and ends in the catch below.
            require((targets?.length() ?: 0) <= 4)
            for (index in 0 until (targets?.length() ?: 0)) {
                if (isStopped) break
                val item = targets!!.getJSONObject(index)
                val kind = item.optString("kind", "tcp")
                // Example: 10000 becomes 5000 and 100 becomes 500.
                val timeout = item.optInt("timeoutMs", 3_000).coerceIn(500, 5_000)
                // For http/https, uses url or builds one from host (else ip) with the scheme's
                // default port; null if getString or URI construction throws. Other kinds get an
                // empty string.
                val rawUrl = if (kind == "http" || kind == "https") runCatching { item.optString("url").ifBlank { URI(kind, null, item.optString("host").ifBlank { item.getString("ip") }, item.optInt("port", if (kind == "https") 443 else 80), "/", null, null).toString() } }.getOrNull() else ""
                val destination = runCatching { if (kind == "http" || kind == "https") { val uri = URI(requireNotNull(rawUrl)); "${uri.host}:${if (uri.port == -1) (if (uri.scheme == "https") 443 else 80) else uri.port}" } else "${item.optString("ip").ifBlank { item.optString("host") }}:${item.optInt("port", 53)}" }.getOrDefault("invalid-target")
                reporter.record("direct", "target-$index", "destination", 0, destination)
                if (item.optString("ip").isNotBlank()) reporter.record("direct", "target-$index", "ip", 0, item.getString("ip"))
                runProbe(reporter, "target-$index", kind, timeout, overall) { deadline ->
                    if (probe == null) throw DiagnosticProbeException("physical-network-unavailable")
                    when (kind) {
                        "http", "https" -> probe.http(rawUrl ?: throw DiagnosticProbeException("invalid-target"), deadline, item.optString("ip"))
                        "dns" -> "dns-ok:" + probe.resolve(item.getString("host"), deadline).take(3).joinToString(",") { it.hostAddress.orEmpty() }
                        "tcp" -> { probe.tcp(item.optString("ip").ifBlank { item.getString("host") }, item.getInt("port"), deadline); "tcp-ok" }
                        else -> throw DiagnosticProbeException("unsupported-kind")
                    }
                }
            }
            reporter.queueReport(listOf("https://diagnostics.example/v1/diagnostics"), token, id)
            Result.success()
        } catch (_: Exception) { if (runAttemptCount < 2 && !isStopped) Result.retry() else Result.failure() }
    }
    private fun runProbe(reporter: TransportDiagnosticReporter, target: String, kind: String, timeout: Int, until: Long, action: (ProbeDeadline) -> String) {
        // Example: 4 s left in the budget with a 5000 ms timeout gives 4000.
        val remaining = (until - SystemClock.elapsedRealtime()).coerceAtMost(timeout.toLong()).toInt()
        if (isStopped || remaining <= 0) { reporter.record("direct", target, kind, 0, "cancelled-or-budget"); return }
        val started = SystemClock.elapsedRealtime()
        // A failure is reported as "cancelled" if stopped, as "timeout" if at least the allotted
        // time has passed, and otherwise as an error code; the finally block clears the field so
        // onStopped never closes a finished deadline.
        val result = try { ProbeDeadline(remaining).use { deadline -> activeProbe = deadline; if (isStopped) throw InterruptedException(); action(deadline) } } catch (e: Exception) { if (isStopped) "cancelled" else if (SystemClock.elapsedRealtime() - started >= remaining) "timeout" else DiagnosticError.code(e) } finally { activeProbe = null }
        // The label carries the applied timeout, so reports show how much budget each probe had.
        reporter.record("direct", target, "$kind-timeout-$remaining", SystemClock.elapsedRealtime() - started, result)
    }
    private fun request(path: String, token: String, body: JSONObject? = null): JSONObject {
        // Sent as GET unless a body is given, in which case it becomes a JSON POST.
        val connection = DiagnosticHttp.open(applicationContext, URL(DiagnosticHttp.BASE + path))
        try {
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Non-2xx responses throw, and doWork turns that into a retry or failure.
            check(connection.responseCode in 200..299)
            // Responses longer than 4096 characters are rejected.
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { reader ->
                val characters = CharArray(4097)
                var total = 0
                while (total < characters.size) {
                    val count = reader.read(characters, total, characters.size - total)
                    if (count < 0) break
                    total += count
                }
                require(total <= 4096)
                String(characters, 0, total)
            }
            return JSONObject(text)
        } finally { connection.disconnect() }
    }
}
