/*
 * Declares DNS server lookup, an isCurrentVpn check, and binding of both datagram and stream
 * sockets.
 */
package com.soltatia.iconnect

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

internal interface ProbeSocketNetwork {
    fun dnsServers(): List<InetSocketAddress>
    fun isCurrentVpn(): Boolean
    fun bind(socket: DatagramSocket)
    fun bind(socket: Socket)
}
