// Stands in for the diagnostics service at https://diagnostics.example (and
// diagnostics.vpn.example): device registration, the task inbox with its long poll, task details
// and report upload, all behind the bearer token of bundle.json.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticsServer {
    data class Registration(val deviceId: String, val pushToken: String, val appVersion: String, val deviceName: String)

    private class Task(val id: String, val expiresAt: Long, val json: String)

    private val lock = Object()
    private val tasks = ArrayList<Task>()
    private val reports = ArrayList<String>()
    private val registrations = ArrayList<Registration>()
    private val random = SecureRandom()

    /** While false every diagnostics path drops the connection unanswered, like a server that is down. */
    @Volatile var reachable = true
        set(value) {
            field = value
            wakeAll()
        }

    fun reset() = synchronized(lock) {
        tasks.clear(); reports.clear(); registrations.clear()
        reachable = true
    }

    /** Ends the waits of long polls in progress, so that they look again (or give up on a stop). */
    fun wakeAll() = synchronized(lock) { lock.notifyAll() }

    /**
     * Adds a health task probing [targetsJson] (a JSON array such as diagnostic-task.json holds)
     * that expires [ttlSeconds] from now, and returns its id: 32 lowercase hex digits.
     */
    fun addTask(targetsJson: String, ttlSeconds: Long = 300): String {
        val targets = JSONArray(targetsJson)
        require(ttlSeconds > 0) { "ttlSeconds must be positive" }
        val id = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expiresAt = System.currentTimeMillis() / 1000 + ttlSeconds
        val json = JSONObject().put("id", id).put("mode", "health").put("expiresAt", expiresAt).put("targets", targets).toString()
        require(json.length < 4096) { "the task would not fit in 4096 characters" }
        synchronized(lock) {
            tasks += Task(id, expiresAt, json)
            lock.notifyAll()
        }
        return id
    }

    /** The reports received, as the raw JSON texts, oldest first. */
    fun reports(): List<String> = synchronized(lock) { reports.toList() }

    fun registrations(): List<Registration> = synchronized(lock) { registrations.toList() }

    fun handle(exchange: HttpExchange) {
        if (!reachable) return exchange.drop()
        val token = StandInServers.bundle().optString("diagnosticsToken")
        val given = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (token.isEmpty() || !MessageDigest.isEqual(given.toByteArray(), "Bearer $token".toByteArray())) {
            exchange.responseHeaders["WWW-Authenticate"] = listOf("Bearer")
            return exchange.send(401)
        }
        val path = exchange.requestURI.path
        when {
            path == "/v1/diagnostics" -> if (exchange.allows("POST")) report(exchange)
            path == "/v1/diagnostics/devices" -> if (exchange.allows("POST")) register(exchange)
            path == "/v1/diagnostics/tasks/pending" -> if (exchange.allows("GET")) pending(exchange)
            path.startsWith("/v1/diagnostics/tasks/") -> if (exchange.allows("GET")) task(exchange, path.removePrefix("/v1/diagnostics/tasks/"))
            else -> exchange.send(404)
        }
    }

    private fun register(exchange: HttpExchange) {
        val request = json(exchange.body() ?: return)
        val fields = listOf("pushToken", "appVersion", "deviceName").map { request?.opt(it) as? String }
        if (fields.any { it == null }) return exchange.send(400)
        val (pushToken, appVersion, deviceName) = fields.map { it!! }
        val deviceId = synchronized(lock) {
            // A device that registers again with the same push token keeps its id.
            val known = registrations.indexOfFirst { pushToken.isNotEmpty() && it.pushToken == pushToken }
            val deviceId = if (known >= 0) registrations.removeAt(known).deviceId else UUID.randomUUID().toString()
            registrations += Registration(deviceId, pushToken, appVersion, deviceName)
            deviceId
        }
        exchange.send(200, JSONObject().put("deviceId", deviceId).toString())
    }

    /** The oldest live task not in `seen`, waiting up to `wait` (0..25) seconds for one; else 204. */
    private fun pending(exchange: HttpExchange) {
        val query = exchange.query()
        val wait = (query["wait"] ?: "0").toIntOrNull() ?: return exchange.send(400)
        val seen = query["seen"].orEmpty().split(',').toSet()
        val found = nextTask(wait.coerceIn(0, 25), seen)
        when {
            !reachable || !StandInServers.running -> exchange.drop()
            found == null -> exchange.send(204)
            else -> exchange.send(200, JSONObject().put("id", found.id).toString())
        }
    }

    private fun nextTask(waitSeconds: Int, seen: Set<String>): Task? = synchronized(lock) {
        val deadline = System.nanoTime() + waitSeconds * 1_000_000_000L
        var task: Task? = null
        while (reachable && StandInServers.running) {
            val now = System.currentTimeMillis() / 1000
            task = tasks.firstOrNull { it.expiresAt > now && it.id !in seen }
            val left = (deadline - System.nanoTime()) / 1_000_000
            if (task != null || left <= 0) break
            lock.wait(left)
        }
        task
    }

    private fun task(exchange: HttpExchange, id: String) {
        val task = synchronized(lock) { tasks.firstOrNull { it.id == id } } ?: return exchange.send(404)
        exchange.send(200, task.json)
    }

    private fun report(exchange: HttpExchange) {
        val text = exchange.body() ?: return
        val report = json(text)
        val valid = report != null &&
            listOf("appVersion", "deviceName", "clientLog", "agentLog").all { report.opt(it) is String } &&
            (!report.has("requestId") || report.opt("requestId") is String)
        if (!valid) return exchange.send(400)
        synchronized(lock) { reports += text }
        exchange.send(200, JSONObject().put("diagnosticId", UUID.randomUUID().toString()).toString())
    }
}
