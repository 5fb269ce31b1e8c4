// Stands in for every server the app talks to: the VPN service (probe and device enrolment), the
// route list, the diagnostics service, the DNS resolver and the VPN servers' transport ends, all
// on loopback. The hosts file (-Djdk.net.hosts.file=stubs/servers/hosts) points the app's host
// names here, and target/stubs-trust.p12 makes the JVM trust target/stubs-tls.p12.
package stubs.servers

import java.io.File
import org.json.JSONObject
import kotlin.concurrent.thread

object StandInServers {
    /** The data files' folder, relative to the working directory (the project root). */
    val DATA = File("stubs/servers")
    const val HOST = "127.0.0.1"
    const val HTTPS_PORT = 443
    const val DNS_PORT = 53
    const val REALITY_PORT = 20443
    const val CLOAK_PORT = 20444
    const val AWG_PORT = 51820
    const val KEY_STORE = "target/stubs-tls.p12"
    const val KEY_STORE_PASSWORD = "changeit"

    val provisioning = ProvisioningServer()
    val diagnostics = DiagnosticsServer()
    val https = HttpsFront(provisioning, diagnostics)
    val dns = DnsServer()
    val reality = RealityServerEnd()
    val cloak = CloakOpenVpnServerEnd()
    val awg = AwgServerEnd()

    private val pieces = listOf(https, dns, reality, cloak, awg)

    @Volatile var running = false
        private set

    /**
     * Starts every piece with fresh state (no devices, tasks, reports; both switches reachable).
     * Does nothing when already running; if a piece cannot start, the others are stopped again.
     */
    @Synchronized fun start() {
        if (running) return
        bundleFile = file("bundle.json")
        provisioning.reset()
        diagnostics.reset()
        try {
            pieces.forEach { it.start() }
        } catch (e: Exception) {
            pieces.forEach { runCatching { it.stop() } }
            throw e
        }
        running = true
    }

    /** Stops every piece at once and releases all ports; does nothing when not running. */
    @Synchronized fun stop() {
        if (!running) return
        running = false
        pieces.forEach { runCatching { it.stop() } }
        diagnostics.wakeAll()
    }

    fun file(name: String) = File(DATA, name)

    /** What an approved device gets: bundle.json unless a test points elsewhere (start() points back). */
    var bundleFile = file("bundle.json")

    /** The bundle as it is on disk now, so a user's edits take effect at once. */
    fun bundle() = JSONObject(bundleFile.readText())

    /** The objects of one of the bundle's server lists ("reality", "cloakOpenVpn", "awg"). */
    fun bundleServers(list: String): List<JSONObject> =
        bundle().optJSONArray(list)?.let { servers -> List(servers.length()) { servers.getJSONObject(it) } }.orEmpty()
}

/** A server piece with its own port(s). */
interface StandIn {
    fun start()
    fun stop()
}

/** The request body as a JSON object, or null when it is not one. */
internal fun json(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

internal fun daemon(name: String, body: () -> Unit) = thread(isDaemon = true, name = name, block = body)
