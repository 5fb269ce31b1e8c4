// Stands in for the HTTPS front of vpn-service.example, routes.example, diagnostics.example and
// diagnostics.vpn.example: one TLS listener for all of them (contexts by path), which itself
// answers the connectivity probe and the route list.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class HttpsFront(
    private val provisioning: ProvisioningServer,
    private val diagnostics: DiagnosticsServer,
) : StandIn {
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    override fun start() {
        val keyStore = File(StandInServers.KEY_STORE)
        check(keyStore.isFile) { "$keyStore is missing: build-android.py makes it (mvn generate-sources)" }
        val password = StandInServers.KEY_STORE_PASSWORD.toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }, password)
        }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // Long polls hold a thread each, hence a cached pool; its threads are daemons.
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stand-in-https").apply { isDaemon = true } }
        val server = HttpsServer.create(InetSocketAddress(StandInServers.HOST, StandInServers.HTTPS_PORT), 64)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = pool
        server.createContext("/probe", guarded(::probe))
        server.createContext("/v1/routes", guarded(::routes))
        server.createContext("/v1/provisioning/enroll", guarded(provisioning::handle))
        server.createContext("/v1/diagnostics", guarded(diagnostics::handle))
        server.start()
        this.server = server
        this.pool = pool
    }

    override fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun probe(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/probe") return exchange.send(404)
        if (!exchange.allows("GET", "HEAD")) return
        exchange.send(204)
    }

    private fun routes(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/v1/routes") return exchange.send(404)
        if (!exchange.allows("GET")) return
        val routes = JSONObject(StandInServers.file("routes.json").readText()).getJSONArray("allowedIps")
        exchange.send(200, JSONObject().put("allowedIps", routes).toString())
    }

    /** Answers 500 when a handler fails (say, a data file that does not parse) before it answered. */
    private fun guarded(handler: (HttpExchange) -> Unit) = HttpHandler { exchange ->
        try {
            handler(exchange)
        } catch (e: Exception) {
            if (e !is IOException && e !is InterruptedException) {
                System.err.println("stand-in ${exchange.requestURI}: $e")
                if (exchange.responseCode == -1) runCatching { exchange.send(500) }
            }
        } finally {
            exchange.close()
        }
    }
}

/** Sends [status] with [json] as the body, or with no body when [json] is null. */
fun HttpExchange.send(status: Int, json: String? = null) {
    val bytes = json?.toByteArray(Charsets.UTF_8)
    if (bytes != null) responseHeaders["Content-Type"] = listOf("application/json; charset=utf-8")
    sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes != null && requestMethod != "HEAD") responseBody.use { it.write(bytes) }
}

/** Closes the connection without answering, as a server that is down would. */
fun HttpExchange.drop() = close()

/** True for an allowed method; otherwise answers 405 and returns false. */
fun HttpExchange.allows(vararg methods: String): Boolean {
    if (requestMethod in methods) return true
    responseHeaders["Allow"] = listOf(methods.joinToString(", "))
    send(405)
    return false
}

/** The request body as UTF-8 text, or null (after answering 413) when it exceeds [limit] bytes. */
fun HttpExchange.body(limit: Int = 1 shl 20): String? {
    val bytes = requestBody.use { it.readNBytes(limit + 1) }
    if (bytes.size > limit) return null.also { send(413) }
    return String(bytes, Charsets.UTF_8)
}

/** The query's parameters, decoded (a malformed escape is kept as it is); the last of a name wins. */
fun HttpExchange.query(): Map<String, String> {
    fun decode(text: String) = runCatching { URLDecoder.decode(text, Charsets.UTF_8) }.getOrDefault(text)
    return requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val (name, value) = (pair.split('=', limit = 2) + "").take(2)
        decode(name) to decode(value)
    }
}
