package com.soltatia.iconnect

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.ResultReceiver
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import xray.XrayCore

/**
 * VLESS-Reality through the Xray core, in its own ":xray" process. Replies through the caller's
 * ResultReceiver: 1 connecting, 2 connected, 3 stopped, 4 failed.
 */
class XrayVpnService : VpnService() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val work = SerialTransportWork(executor)
    private val teardownProof = NativeTeardownProof()
    @Volatile private var state = STOPPED
    private var tunnel: ParcelFileDescriptor? = null
    private var nativeStartAttempted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = TransportCommand.from(intent) ?: return START_NOT_STICKY
        when (command.action) {
            TransportCommand.CONNECT -> {
                val config = command.config(RealityTransportConfig::fromStoredJson)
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

    private fun connect(ticket: SerialTransportWork.Ticket, config: RealityTransportConfig, command: TransportCommand) {
        try {
            teardown()
            ticket.check()
            val established = Builder()
                .establishTransport("xray", TUN_ADDRESS, 30, config.mtu, config.dns, config.allowedIPs)
            tunnel = established
            coreOwner.acquire(this)
            nativeStartAttempted = true
            check(XrayCore.start(coreConfig(config), established.fd)) { "Сервер VLESS-Reality недоступен" }
            ticket.check()
            VpnTrafficProbe.verify(this, config.probeUrl, PROBE_TIMEOUT_MS)
            if (!ticket.publish { state = CONNECTED; command.reply(CONNECTED) }) return
            // A core that ends by itself after the connect is reported as a failure, so the app
            // reconnects.
            while (XrayCore.isRunning()) {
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
        // The core can be trusted again only in a new process.
        if (!confirmed && NativeTeardownProof.mayTerminateIsolatedXray(Application.getProcessName(), packageName)) {
            Process.killProcess(Process.myPid())
        }
    }

    private fun teardown() {
        val owner = coreOwner.current()
        if (NativeTeardownProof.canSkipNativeStop(XrayCore.isRunning(), nativeStartAttempted, owner != null)) {
            closeTunnel()
            return
        }
        teardownProof.stop(
            stop = XrayCore::stop,
            running = XrayCore::isRunning,
            release = {
                owner?.let(coreOwner::release)
                nativeStartAttempted = false
                closeTunnel()
            },
        )
    }

    private fun closeTunnel() {
        tunnel?.close()
        tunnel = null
    }

    private fun coreConfig(config: RealityTransportConfig): String {
        val user = JSONObject().put("id", config.id).put("encryption", "none").put("flow", config.flow)
        val server = JSONObject().put("address", config.address).put("port", config.port)
            .put("users", JSONArray().put(user))
        val reality = JSONObject().put("serverName", config.serverName).put("password", config.password)
            .put("shortId", config.shortId).put("fingerprint", config.fingerprint).put("spiderX", config.spiderX)
        val outbound = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", "reality").put("realitySettings", reality))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray(config.dns)))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "tun").put("protocol", "tun")
                .put("settings", JSONObject().put("name", "xray0").put("MTU", config.mtu))))
            .put("outbounds", JSONArray().put(outbound))
            .toString()
    }

    companion object {
        private const val CONNECTING = 1
        private const val CONNECTED = 2
        private const val STOPPED = 3
        private const val FAILED = 4
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val PROBE_TIMEOUT_MS = 7_000

        /** The native core belongs to one service instance at a time in this process. */
        private val coreOwner = ProcessTransportOwner<XrayVpnService>()

        fun connect(context: Context, config: RealityTransportConfig, receiver: ResultReceiver) =
            TransportCommand.connect(context, XrayVpnService::class.java, config.toStoredJson(), receiver)

        fun stop(context: Context, receiver: ResultReceiver? = null) =
            TransportCommand.stop(context, XrayVpnService::class.java, receiver)

        fun query(context: Context, receiver: ResultReceiver, evenWhenIdle: Boolean) =
            TransportCommand.query(context, XrayVpnService::class.java, receiver, evenWhenIdle)
    }
}
