/*
 * Runs an OpenVPN session whose traffic goes through a Cloak client process listening on a
 * loopback port. start picks a free port, writes the Cloak config, launches the client and
 * registers it with the shared cloakOwner. It then runs the OpenVPN engine on a worker thread
 * whose callback establishes the VPN interface, and returns only once that interface exists and
 * the traffic probe passes. teardown undoes this in the opposite order: engine, then Cloak
 * process, then tunnel descriptor.
 */
package com.soltatia.iconnect

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import openvpn.OpenVpnEngine

/**
 * OpenVPN through a local Cloak client, in the app's main process. Replies through the caller's
 * ResultReceiver: 1 connecting, 2 connected, 3 failed, 4 stopped.
 */
class CloakOpenVpnService : TransportVpnService<CloakOpenVpnTransportConfig>(
    CloakOpenVpnTransportConfig::fromStoredJson,
    stoppedCode = 4,
    failedCode = 3,
) {
    /**
     * engine and engineWorker are set together in start and cleared together in teardown.
     */
    private var engine: OpenVpnEngine? = null
    private var engineWorker: OwnedWorker? = null
    /**
     * Volatile because the engine's worker thread writes it from the interface callback while
     * teardown reads and closes it from another thread.
     */
    @Volatile private var tunnel: ParcelFileDescriptor? = null

    override fun start(ticket: SerialTransportWork.Ticket, config: CloakOpenVpnTransportConfig) {
        // Binding port 0 on loopback lets the system choose a free port; the socket is closed at
        // once and the same number goes into both the Cloak config and the OpenVPN profile.
        val localPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val cloakConfig = File(cacheDir, "cloak.json").apply { writeText(config.cloakJson(localPort)) }
        // redirectErrorStream merges the client's stderr into stdout, so both end up in cloak.log
        // in the cache directory.
        val cloak = ProcessBuilder(File(applicationInfo.nativeLibraryDir, CLOAK_CLIENT).path, "-c", cloakConfig.path)
            .redirectErrorStream(true)
            .redirectOutput(File(cacheDir, "cloak.log"))
            .start()
        // Registered before the engine starts so that teardown, which finds the process through
        // cloakOwner.current(), can stop it even when a later step of start throws.
        cloakOwner.acquire(cloak)
        val openVpn = OpenVpnEngine(config.openVpnProfile(localPort), config.username, config.password)
        // Counted down only from the engine's interface callback; failure receives whatever the
        // engine's run threw once it returns.
        val established = CountDownLatch(1)
        var failure: Throwable? = null
        val worker = OwnedWorker("openvpn") {
            failure = runCatching {
                openVpn.run { address, prefixLength ->
                    tunnel = Builder().establishTransport(
                        "cloak-openvpn", address, prefixLength, config.mtu, config.dns, config.allowedIPs,
                    )
                    established.countDown()
                }
            }.exceptionOrNull()
        }
        engine = openVpn
        engineWorker = worker
        worker.start()
        // Polls every 100 ms so that a newer request can cancel through ticket.check, and so that
        // an engine that returned or a Cloak process that exited ends the wait with the engine's
        // error, or with an IllegalStateException if there was none.
        while (!established.await(100, TimeUnit.MILLISECONDS)) {
            ticket.check()
            if (worker.isFinished || !cloak.isAlive) throw failure ?: IllegalStateException("Cloak-клиент завершился")
        }
        // A failing probe throws out of start, and the base class's connect then tears everything
        // down and replies failed.
        verifyTraffic(config.probeUrl)
    }

    /**
     * False before any start because engineWorker is null, and false as soon as either the engine
     * worker finishes or the Cloak process exits.
     */
    override fun running() = engineWorker?.isFinished == false && cloakOwner.current()?.isAlive == true

    /** Stops OpenVPN, then the Cloak client. */
    override fun teardown() {
        // The fields are cleared only after awaitStop returns, so if it throws they stay set and
        // the next teardown tries again.
        engineWorker?.let { worker ->
            worker.awaitStop(ENGINE_STOP_MS) { engine?.stop() }
            engineWorker = null
            engine = null
        }
        cloakOwner.current()?.let { process ->
            OwnedProcessTermination.stop(process, force = { it.destroyForcibly() })
            // Reached only if the stop call did not throw, so a process that could not be stopped
            // stays registered.
            cloakOwner.release(process)
        }
        tunnel?.close()
        tunnel = null
    }

    companion object {
        private const val CLOAK_CLIENT = "libck-client.so"
        private const val ENGINE_STOP_MS = 3_000L

        /** One Cloak client process at a time in this app process. */
        private val cloakOwner = ProcessTransportOwner<Process>()

        /**
         * Sends the config as stored JSON to this service class, which parses it back with
         * fromStoredJson.
         */
        fun connect(context: Context, config: CloakOpenVpnTransportConfig, receiver: ResultReceiver) =
            TransportCommand.connect(context, CloakOpenVpnService::class.java, config.toStoredJson(), receiver)

        fun stop(context: Context, receiver: ResultReceiver? = null) =
            TransportCommand.stop(context, CloakOpenVpnService::class.java, receiver)

        fun query(context: Context, receiver: ResultReceiver, evenWhenIdle: Boolean) =
            TransportCommand.query(context, CloakOpenVpnService::class.java, receiver, evenWhenIdle)
    }
}
