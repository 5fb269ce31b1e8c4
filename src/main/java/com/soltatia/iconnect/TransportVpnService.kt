package com.soltatia.iconnect

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A transport's VPN service. Connect, stop and status requests arrive as Intents, run one at a time
 * through SerialTransportWork, and are answered through the caller's ResultReceiver: 1 connecting,
 * 2 connected, and the transport's own codes for stopped and failed.
 */
abstract class TransportVpnService<C : Any>(
    private val parse: (String) -> C?,
    private val stoppedCode: Int,
    private val failedCode: Int,
) : VpnService() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val work = SerialTransportWork(executor)
    @Volatile private var state = stoppedCode

    /** Stops what runs first, then establishes the interface and starts the transport, verified. */
    internal abstract fun start(ticket: SerialTransportWork.Ticket, config: C)

    /** Whether the started transport still runs. */
    internal abstract fun running(): Boolean

    /** Stops the transport; throws while the stop is unconfirmed. */
    internal abstract fun teardown()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = TransportCommand.from(intent) ?: return START_NOT_STICKY
        when (command.action) {
            TransportCommand.CONNECT -> {
                val config = command.config(parse) ?: return START_NOT_STICKY.also { command.reply(failedCode) }
                work.replace(onAccepted = { state = CONNECTING; command.reply(CONNECTING) }) { ticket ->
                    connect(ticket, config, command)
                }
            }
            TransportCommand.STOP -> work.replace { ticket -> stop(ticket, command) }
            TransportCommand.QUERY -> work.dispatch { if (state != stoppedCode || command.evenWhenIdle) command.reply(state) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        work.close { runCatching { teardown() } }
        executor.shutdown()
        super.onDestroy()
    }

    private fun connect(ticket: SerialTransportWork.Ticket, config: C, command: TransportCommand) {
        try {
            teardown()
            ticket.check()
            start(ticket, config)
            if (!ticket.publish { state = CONNECTED; command.reply(CONNECTED) }) return
            // A transport that ends by itself after the connect is reported as a failure, so the
            // app reconnects.
            while (running()) {
                ticket.check()
                Thread.sleep(500)
            }
            work.replaceIfCurrent(ticket) { next ->
                runCatching { teardown() }
                next.publish { state = stoppedCode; command.reply(failedCode) }
            }
        } catch (failure: Throwable) {
            // A newer request interrupts this one; the teardown still has to finish.
            Thread.interrupted()
            runCatching { teardown() }
            ticket.publish { state = stoppedCode; command.reply(failedCode) }
        }
    }

    /** Answers stopped once the teardown is confirmed, failed while it is not; true when confirmed. */
    internal open fun stop(ticket: SerialTransportWork.Ticket, command: TransportCommand): Boolean {
        val confirmed = runCatching { teardown() }.isSuccess
        ticket.publish {
            if (confirmed) state = stoppedCode
            command.reply(if (confirmed) stoppedCode else failedCode)
        }
        return confirmed
    }

    /** The VPN interface for one transport: its address, MTU, DNS servers and a route per allowed IP. */
    protected fun Builder.establishTransport(
        session: String,
        address: String,
        prefixLength: Int,
        mtu: Int,
        dns: List<String>,
        allowedIPs: List<String>,
    ): ParcelFileDescriptor {
        setSession(session).setMtu(mtu).addAddress(address, prefixLength)
        dns.forEach(::addDnsServer)
        allowedIPs.forEach { addRoute(it.substringBefore('/'), it.substringAfter('/').toInt()) }
        return establish() ?: error("Нет разрешения на VPN")
    }

    protected fun verifyTraffic(probeUrl: String) = VpnTrafficProbe.verify(this, probeUrl, PROBE_TIMEOUT_MS)

    private companion object {
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val PROBE_TIMEOUT_MS = 7_000
    }
}
