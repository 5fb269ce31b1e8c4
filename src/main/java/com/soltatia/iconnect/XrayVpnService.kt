/*
 * Runs a VLESS-Reality tunnel through the native Xray core. start establishes the interface at a
 * fixed address, claims the process-wide core ownership, gives the core a JSON config and the tun
 * descriptor, and then probes traffic. teardown either just closes the tunnel when nothing native
 * needs stopping, or lets NativeTeardownProof stop the core and release ownership. stop adds
 * killing this process when the teardown is unconfirmed, and nativeStartAttempted carries the
 * needed state from start to teardown.
 */
package com.soltatia.iconnect

import android.app.Application
import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.ResultReceiver
import org.json.JSONArray
import org.json.JSONObject
import xray.XrayCore

/**
 * VLESS-Reality through the Xray core, in its own ":xray" process. Replies through the caller's
 * ResultReceiver: 1 connecting, 2 connected, 3 stopped, 4 failed.
 */
class XrayVpnService : TransportVpnService<RealityTransportConfig>(
    RealityTransportConfig::fromStoredJson,
    stoppedCode = 3,
    failedCode = 4,
) {
    private val teardownProof = NativeTeardownProof()
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Set before XrayCore.start and cleared only in the release callback, so a start that threw
     * midway still sends teardown through the native stop path.
     */
    private var nativeStartAttempted = false

    override fun start(ticket: SerialTransportWork.Ticket, config: RealityTransportConfig) {
        // A /30 around TUN_ADDRESS; the routes come from allowedIPs.
        val established = Builder()
            .establishTransport("xray", TUN_ADDRESS, 30, config.mtu, config.dns, config.allowedIPs)
        tunnel = established
        // Acquired before the core starts so that teardown finds an owner to release even when the
        // start fails.
        coreOwner.acquire(this)
        nativeStartAttempted = true
        // check throws IllegalStateException when the core reports a failed start, and the base
        // class then tears down and replies failed.
        check(XrayCore.start(coreConfig(config), established.fd)) { "Сервер VLESS-Reality недоступен" }
        ticket.check()
        verifyTraffic(config.probeUrl)
    }

    /**
     * Asks the core itself, which is shared across the process, not only this instance.
     */
    override fun running() = XrayCore.isRunning()

    /**
     * super.stop has already published its reply before the process may be killed, so the caller
     * still gets the failed code.
     */
    override fun stop(ticket: SerialTransportWork.Ticket, command: TransportCommand): Boolean =
        super.stop(ticket, command).also { confirmed ->
            // After an unconfirmed teardown the core can be trusted again only in a new process.
            if (!confirmed && NativeTeardownProof.mayTerminateIsolatedXray(Application.getProcessName(), packageName)) {
                Process.killProcess(Process.myPid())
            }
        }

    override fun teardown() {
        // Read before stopping, because the release callback gives this ownership up.
        val owner = coreOwner.current()
        // When canSkipNativeStop allows it, only the descriptor is closed and ownership is left as
        // it is.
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

    /**
     * One tun inbound named xray0 with the config's MTU, and one VLESS outbound tagged proxy using
     * TCP with Reality security. DNS servers are copied from the config, and encryption "none" is
     * what VLESS users carry.
     */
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
        private const val TUN_ADDRESS = "172.19.0.1"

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
