/*
 * Long-polls the diagnostics server for the next pending task ID, sending the stored bearer token
 * and the IDs it has recently seen. close can run on another thread: it sets the flag that fetch
 * checks before and after opening, and it disconnects any in-flight request.
 */
package com.soltatia.iconnect

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class DiagnosticInbox(private val context: Context) : AutoCloseable {
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var closed = false

    fun fetch(waitSeconds: Int): String? {
        check(!closed)
        val token = TunnelConfigStore(context).loadDiagnosticsToken()
        if (token.isBlank()) return null
        val seenStore = EncryptedStore(context)
        // Only well-formed IDs are kept, and only the last 32 of them, so a malformed or long
        // stored list cannot bloat the query string.
        val seen = seenStore.get("diagnostic_seen").orEmpty().split(',')
            .filter { it.matches(Regex("[a-f0-9]{32}")) }
            .takeLast(32)
            .joinToString(",")
        val url = URL(
            DiagnosticHttp.BASE +
            "/v1/diagnostics/tasks/pending?wait=${waitSeconds.coerceIn(0, 25)}&seen=$seen",
        )
        val next = DiagnosticHttp.open(context, url)
        connection = next
        try {
            check(!closed)
            // Long poll: allow the server's wait time plus a margin.
            next.readTimeout = (waitSeconds.coerceIn(0, 25) + 5) * 1_000
            next.setRequestProperty("Authorization", "Bearer $token")
            when (next.responseCode) {
                204 -> return null
                200 -> next.inputStream.bufferedReader().use { reader ->
                    val body = buildString {
                        // Reads at most 1,025 characters, because the loop stops once length
                        // passes 1,024. An oversized body therefore fails the require below
                        // instead of being read in full.
                        while (length <= 1_024) {
                            val value = reader.read()
                            if (value == -1) break
                            append(value.toChar())
                        }
                    }
                    require(body.length <= 1_024)
                    return JSONObject(body).getString("id")
                        .also { require(it.matches(Regex("[a-f0-9]{32}"))) }
                }
            }
            // Any status other than 204 or 200 throws IllegalStateException carrying the status,
            // for example diagnostic-inbox-http-401.
            error("diagnostic-inbox-http-${next.responseCode}")
        } finally {
            next.disconnect()
            connection = null
        }
    }

    override fun close() {
        closed = true
        connection?.disconnect()
    }
}
