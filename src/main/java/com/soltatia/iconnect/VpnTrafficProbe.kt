/*
 * Waits for Android to report an active network with VPN transport, then runs SocketTrafficProbe
 * against the URL with its sockets and DNS lookups tied to that network. One ProbeDeadline spans
 * both the wait and the probe, and use closes it when verify returns or throws.
 */
package com.soltatia.iconnect

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

object VpnTrafficProbe {
    fun verify(context: Context, url: String, timeoutMs: Int) {
        ProbeDeadline(timeoutMs).use { deadline ->
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The VPN must appear within the smaller of timeoutMs and 2000 ms. For example, 5000
            // gives 2 s and 800 gives 0.8 s.
            val vpnAppearanceDeadline = SystemClock.elapsedRealtime() + timeoutMs.coerceAtMost(2_000)
            var network: Network? = null
            while (network == null) {
                deadline.remainingMs()
                network = manager.activeNetwork?.takeIf { active ->
                    manager.getNetworkCapabilities(active)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
                if (network != null) break
                if (SystemClock.elapsedRealtime() >= vpnAppearanceDeadline) {
                    error("Android не опубликовал VPN-сеть")
                }
                // Polls every 50 ms until the VPN network appears or the appearance deadline
                // passes.
                Thread.sleep(50)
            }
            val boundNetwork = requireNotNull(network)
            // Все сокеты пробы привязываются к найденной выше VPN-сети.
            SocketTrafficProbe.verify(url, object : ProbeSocketNetwork {
                // Lets the probe confirm that the network it bound to is still the active VPN.
                override fun isCurrentVpn(): Boolean =
                    manager.activeNetwork == boundNetwork &&
                        manager.getNetworkCapabilities(boundNetwork)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

                // Uses the VPN link's DNS servers on port 53, or an empty list when the link
                // properties are unavailable.
                override fun dnsServers(): List<InetSocketAddress> =
                    manager.getLinkProperties(boundNetwork)
                        ?.dnsServers
                        .orEmpty()
                        .map { InetSocketAddress(it, 53) }

                override fun bind(socket: DatagramSocket) = boundNetwork.bindSocket(socket)
                override fun bind(socket: Socket) = boundNetwork.bindSocket(socket)
            }, deadline)
        }
    }
}
