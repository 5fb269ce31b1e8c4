package com.soltatia.iconnect

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import openvpn.OpenVpnEngine

/**
 * OpenVPN through a local Cloak client, in the app's main process. Replies through the caller's
 * ResultReceiver: 1 connecting, 2 connected, 3 failed, 4 stopped.
 */
class CloakOpenVpnService : VpnService() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val work = SerialTransportWork(executor)
    @Volatile private var state = STOPPED
    private var engine: OpenVpnEngine? = null
    private var engineWorker: OwnedWorker? = null
    @Volatile private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = TransportCommand.from(intent) ?: return START_NOT_STICKY
        when (command.action) {
            TransportCommand.CONNECT -> {
                val config = command.config(CloakOpenVpnTransportConfig::fromStoredJson)
                    ?: return START_NOT_STICKY.also { command.reply(FAILED) }
                work.replace(onAccepted = { state = CONNECTING; command.reply(CONNECTING) }) { ticket ->
                    connect(ticket, config, command)
                }
            }
            TransportCommand.STOP -> work.replace { ticket -> stop(ticket, command) }
            TransportCommand.QUERY -> work.dispatch { if (state != STOPPED || command.evenWhenIdle) command.reply(state) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        work.close { runCatching { teardown() } }
        executor.shutdown()
        super.onDestroy()
    }

    private fun connect(ticket: SerialTransportWork.Ticket, config: CloakOpenVpnTransportConfig, command: TransportCommand) {
        try {
            teardown()
            ticket.check()
            val localPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val cloakConfig = File(cacheDir, "cloak.json").apply { writeText(config.cloakJson(localPort)) }
            val cloak = ProcessBuilder(File(applicationInfo.nativeLibraryDir, CLOAK_CLIENT).path, "-c", cloakConfig.path)
                .redirectErrorStream(true)
                .redirectOutput(File(cacheDir, "cloak.log"))
                .start()
            cloakOwner.acquire(cloak)
            val openVpn = OpenVpnEngine(config.openVpnProfile(localPort), config.username, config.password)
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
            while (!established.await(100, TimeUnit.MILLISECONDS)) {
                ticket.check()
                if (worker.isFinished || !cloak.isAlive) throw failure ?: IllegalStateException("Cloak-клиент завершился")
            }
            VpnTrafficProbe.verify(this, config.probeUrl, PROBE_TIMEOUT_MS)
            if (!ticket.publish { state = CONNECTED; command.reply(CONNECTED) }) return
            // An engine or Cloak client that ends after the connect is reported as a failure, so
            // the app reconnects.
            while (!worker.isFinished && cloak.isAlive) {
                ticket.check()
                Thread.sleep(500)
            }
            work.replaceIfCurrent(ticket) { next ->
                runCatching { teardown() }
                next.publish { state = STOPPED; command.reply(FAILED) }
            }
        } catch (failure: Throwable) {
            // A newer request interrupts this one; the teardown still has to finish.
            Thread.interrupted()
            runCatching { teardown() }
            ticket.publish { state = STOPPED; command.reply(FAILED) }
        }
    }

    private fun stop(ticket: SerialTransportWork.Ticket, command: TransportCommand) {
        val confirmed = runCatching { teardown() }.isSuccess
        ticket.publish {
            if (confirmed) state = STOPPED
            command.reply(if (confirmed) STOPPED else FAILED)
        }
    }

    /** Stops OpenVPN, then the Cloak client; throws while either end is unconfirmed. */
    private fun teardown() {
        engineWorker?.let { worker ->
            worker.awaitStop(ENGINE_STOP_MS) { engine?.stop() }
            engineWorker = null
            engine = null
        }
        cloakOwner.current()?.let { process ->
            OwnedProcessTermination.stop(process, force = { it.destroyForcibly() })
            cloakOwner.release(process)
        }
        tunnel?.close()
        tunnel = null
    }

    companion object {
        private const val CONNECTING = 1
        private const val CONNECTED = 2
        private const val FAILED = 3
        private const val STOPPED = 4
        private const val CLOAK_CLIENT = "libck-client.so"
        private const val ENGINE_STOP_MS = 3_000L
        private const val PROBE_TIMEOUT_MS = 7_000

        /** One Cloak client process at a time in this app process. */
        private val cloakOwner = ProcessTransportOwner<Process>()

        fun connect(context: Context, config: CloakOpenVpnTransportConfig, receiver: ResultReceiver) =
            TransportCommand.connect(context, CloakOpenVpnService::class.java, config.toStoredJson(), receiver)

        fun stop(context: Context, receiver: ResultReceiver? = null) =
            TransportCommand.stop(context, CloakOpenVpnService::class.java, receiver)

        fun query(context: Context, receiver: ResultReceiver, evenWhenIdle: Boolean) =
            TransportCommand.query(context, CloakOpenVpnService::class.java, receiver, evenWhenIdle)
    }
}
