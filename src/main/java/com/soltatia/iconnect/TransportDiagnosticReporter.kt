/*
 * Keeps a bounded diagnostic history of connection attempts in an encrypted key-value store, and
 * turns it into JSON reports that are queued and posted over HTTPS. beginSession opens a session
 * that later record calls append to, alongside one global event list. queueReport snapshots both
 * lists into one report per endpoint, and retryQueued then uploads them. All stored state is read
 * and rewritten as JSON text under STATE_LOCK, while uploads are serialized by UPLOAD_LOCK so
 * network waits never hold the state lock.
 */
package com.soltatia.iconnect

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.UUID

class TransportDiagnosticReporter(
    context: Context,
    private val correlationId: String = ""
) {

    private val appContext = context.applicationContext
    /**
     * All state lives here as JSON strings under the companion keys, and each operation rewrites a
     * whole key rather than patching it.
     */
    private val store = EncryptedStore(context.applicationContext)

    /** Starts a grouped history, keeping only the most recent sessions. */
    fun beginSession() = synchronized(STATE_LOCK) {
        val sessions = readArray(SESSIONS)
        val sessionId = UUID.randomUUID().toString()
        sessions.put(JSONObject().put("sessionId", sessionId).put("startedAt", System.currentTimeMillis()).put("events", JSONArray()))
        // With five stored sessions, adding a sixth drops the oldest one, so the new session is
        // always kept.
        store.put(SESSIONS, tail(sessions, 5).toString())
        store.put(ACTIVE_SESSION, sessionId)
        store.put(ACTIVE_ATTEMPTS, "{}")
    }

    /** Appends a bounded transport-only attempt outcome without session, sync, media, or link material. */
    fun record(
        transport: String,
        server: String,
        stage: String,
        durationMs: Long,
        reason: String
    ) = synchronized(STATE_LOCK) {
        val events = readArray(EVENTS)
        // Without a prior beginSession the id is "none", which matches no stored session, so the
        // session history is left as it was.
        val sessionId = store.get(ACTIVE_SESSION) ?: "none"
        val attempts = runCatching { JSONObject(store.get(ACTIVE_ATTEMPTS) ?: "{}") }.getOrDefault(JSONObject())
        val key = "$transport/$server"
        // A "started" stage gives each transport/server pair a fresh attempt id, and later stages
        // for that pair reuse it until the next start.
        if (correlationId.isBlank() && stage == "started") {
            attempts.put(key, UUID.randomUUID().toString())
            store.put(ACTIVE_ATTEMPTS, attempts.toString())
        }
        // With a correlation id set, attempts are neither tracked nor added to sessions, so these
        // events appear only in the global list.
        val attemptId = if (correlationId.isBlank()) attempts.optString(key, "none") else "none"
        val event = listOf(
            System.currentTimeMillis().toString(),
            "transport=${safe(transport)}",
            "server=${safe(server)}",
            "stage=${safe(stage)}",
            "durationMs=${durationMs.coerceAtLeast(0L)}",
            "reason=${safe(reason)}",
            "sessionId=$sessionId",
            "attemptId=$attemptId",
            "correlationId=${safe(correlationId)}"
        ).joinToString(" ")
        events.put(event)
        // The global list keeps the last 80 events across all sessions, while each session keeps
        // only its last 32.
        store.put(EVENTS, tail(events, MAX_EVENTS).toString())
        if (correlationId.isBlank()) {
            val sessions = readArray(SESSIONS)
            for (index in 0 until sessions.length()) {
                val item = sessions.getJSONObject(index)
                if (item.optString("sessionId") == sessionId) {
                    val sessionEvents = item.getJSONArray("events")
                    sessionEvents.put(event)
                    item.put("events", tail(sessionEvents, 32))
                }
            }
            store.put(SESSIONS, sessions.toString())
        }
    }

    /** Creates one report per origin after every configured transport fails and uploads best-effort. */
    fun queueTotalFailure(
        diagnosticsUrls: List<String>,
        diagnosticsToken: String,
        reason: String
    ) {
        // The total failure is recorded before the snapshot is taken, so the report includes it.
        record("all", "configured", "total-failure", 0L, reason)
        queueReport(diagnosticsUrls, diagnosticsToken)
    }

    /** Queues a report for the configured endpoints and the built-in one, then tries to upload it. */
    fun queueReport(
        diagnosticsUrls: List<String>,
        diagnosticsToken: String,
        requestId: String = ""
    ) {
        // A token that is not blank but falls outside 32..128 characters passes this check, and
        // safeToken then throws IllegalArgumentException out of this call.
        if (diagnosticsToken.isBlank()) return
        val snapshot = synchronized(STATE_LOCK) {
            val lines = readArray(EVENTS)
            val sessions = readArray(SESSIONS).toString()
            buildString {
                append("connectionHistory=").append(sessions).append('\n')
                // The session history comes first, so a large history can push recent events past
                // the 64 KiB character cut.
                append((0 until lines.length()).joinToString("\n") { lines.optString(it) })
            }.take(MAX_LOG_CHARS)
        }
        if (snapshot.isBlank()) return
        synchronized(STATE_LOCK) {
            // The built-in endpoint is appended last, so takeLast never drops it. For example,
            // three distinct configured URLs give four, and the first configured one is discarded.
            val queued = readArray(QUEUE)
            (diagnosticsUrls + "https://diagnostics.example/v1/diagnostics").distinct().takeLast(MAX_QUEUED_REPORTS)
                .forEach { url ->
                    // Requested reports go only to the built-in endpoint.
                    if (requestId.isNotBlank() && url != "https://diagnostics.example/v1/diagnostics") return@forEach
                    // An endpoint that is not https is skipped; the others still get the report.
                    val target = runCatching { validatedUrl(url) }.getOrNull() ?: return@forEach
                    queued.put(
                        JSONObject()
                            .put("queueId", UUID.randomUUID().toString())
                            .put("url", target.toString())
                            .put("token", safeToken(diagnosticsToken))
                            .put("payload", JSONObject()
                                .put("appVersion", "1.1.10")
                                .apply {
                                    if (requestId.isNotBlank()) put("requestId", requestId)
                                }
                                .put("deviceName", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").take(120))
                                .put("clientLog", snapshot)
                                .put("agentLog", ""))
                    )
                }
            // Older queued reports beyond three are dropped, keeping the newest ones.
            store.put(QUEUE, tail(queued, MAX_QUEUED_REPORTS).toString())
        }
        retryQueued()
        // Anything the immediate retry could not deliver is handed to the messaging service for a
        // later upload.
        if (hasQueued()) DiagnosticMessagingService.uploadQueued(appContext)
    }

    fun hasQueued(): Boolean = synchronized(STATE_LOCK) { readArray(QUEUE).length() > 0 }

    /** Retries every queued report and removes only entries the server positively acknowledged. */
    fun retryQueued() = synchronized(UPLOAD_LOCK) {
        // Work is done on a copy of the queue, so the state lock is free during network calls and
        // new reports can still be queued.
        val snapshot = synchronized(STATE_LOCK) { readArray(QUEUE) }
        for (index in 0 until snapshot.length()) {
            val item = snapshot.getJSONObject(index)
            // Exceptions from upload, such as a bad URL, a network error or unparseable JSON,
            // count as failure, and the entry stays queued.
            if (!runCatching { upload(item) }.getOrDefault(false)) continue
            synchronized(STATE_LOCK) {
                // The queue is re-read so that reports added during the upload survive, and only
                // the delivered entry is filtered out.
                val current = readArray(QUEUE)
                val remaining = JSONArray()
                for (candidate in 0 until current.length()) {
                    val currentItem = current.getJSONObject(candidate)
                    val sameId = if (item.has("queueId")) {
                        currentItem.optString("queueId") == item.getString("queueId")
                    } else {
                        // Entries without a queueId are matched by their full JSON text.
                        currentItem.toString() == item.toString()
                    }
                    if (!sameId) remaining.put(currentItem)
                }
                store.put(QUEUE, remaining.toString())
            }
        }
    }

    private fun upload(item: JSONObject): Boolean {
        val connection = DiagnosticHttp.open(
            appContext,
            validatedUrl(item.getString("url"))
        )
        return try {
            connection.requestMethod = "POST"
            // With redirects disabled, a 3xx reply falls outside 200..299 and the report stays
            // queued.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${safeToken(item.getString("token"))}")
            // Bound queued fields to their UTF-8 byte limits before sending.
            val payload = item.getJSONObject("payload").apply {
                // The queue-time take(120) counts UTF-16 characters, not bytes, so a multi-byte
                // device name is trimmed again here.
                put("deviceName", DiagnosticText.utf8Prefix(optString("deviceName"), 120))
                put("appVersion", DiagnosticText.utf8Prefix(optString("appVersion"), 64))
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) return false
            // Only a short reply carrying a diagnosticId counts as delivered.
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8 * 1024).use { reader ->
                val raw = StringBuilder()
                // The loop stops once 4097 characters are read, and the range check below then
                // rejects such a reply as too long.
                while (raw.length <= 4096) {
                    val ch = reader.read()
                    if (ch == -1) break
                    raw.append(ch.toChar())
                }
                // An empty reply fails the range check, and a 2xx reply without a non-blank
                // diagnosticId also fails.
                raw.length in 1..4096 && JSONObject(raw.toString()).optString("diagnosticId").isNotBlank()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing or unparseable value yields an empty array, so corrupt stored state is silently
     * replaced on the next write.
     */
    private fun readArray(name: String): JSONArray =
        store.get(name)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun tail(source: JSONArray, limit: Int): JSONArray {
        val result = JSONArray()
        // The last limit items are kept in order. For example, length 10 with limit 5 copies
        // indices 5 through 9.
        for (i in (source.length() - limit).coerceAtLeast(0) until source.length()) result.put(source.get(i))
        return result
    }

    private fun safe(value: String): String =
        value.replace(Regex("[^A-Za-z0-9_.:/-]"), "_").take(80).ifBlank { "unknown" }

    private fun validatedUrl(value: String): URL {
        val url = URL(value)
        // A malformed URL throws MalformedURLException from the constructor, and a non-https
        // scheme, blank host or user info throws IllegalArgumentException.
        require(url.protocol == "https" && url.host.isNotBlank() && url.userInfo == null)
        return url
    }

    private fun safeToken(value: String): String {
        // Rejecting CR and LF keeps the token from breaking the Authorization header line.
        require(value.length in 32..128 && '\r' !in value && '\n' !in value)
        return value
    }

    private companion object {
        const val EVENTS = "diagnostic_events"
        const val SESSIONS = "diagnostic_connection_sessions"
        const val ACTIVE_SESSION = "diagnostic_active_session"
        const val ACTIVE_ATTEMPTS = "diagnostic_active_attempts"
        const val QUEUE = "diagnostic_queue"
        const val MAX_EVENTS = 80
        const val MAX_QUEUED_REPORTS = 3
        const val MAX_LOG_CHARS = 64 * 1024
        const val TIMEOUT_MS = 10_000
        /**
         * Both locks belong to the companion, so every reporter instance in the process shares
         * them. retryQueued takes UPLOAD_LOCK before STATE_LOCK.
         */
        val STATE_LOCK = Any()
        val UPLOAD_LOCK = Any()
    }
}
