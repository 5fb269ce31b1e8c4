// Stands in for the VPN servers' transport ends that the app's transport stand-ins reach: the
// Reality (VLESS) end on TCP 20443, the Cloak + OpenVPN end on TCP 20444 and the AmneziaWG end
// on UDP 51820. Each checks what the client presents against bundle.json.
package stubs.servers

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A TCP server end: per connection it reads one greeting line and answers it; a session that is
 * accepted stays open, its input read and discarded, until the client closes it.
 */
abstract class TcpServerEnd(private val port: Int) : StandIn {
    class Reply(val text: String, val accepted: Boolean)

    @Volatile private var listener: ServerSocket? = null
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    /** The answer to a client's greeting [line] (without its line end). */
    protected abstract fun answer(line: String): Reply

    override fun start() {
        val listener = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(StandInServers.HOST, port), 64)
        }
        this.listener = listener
        daemon("stand-in-$port") {
            while (!listener.isClosed) {
                val socket = runCatching { listener.accept() }.getOrNull() ?: continue
                connections += socket
                if (listener.isClosed) socket.close() // stop() ran meanwhile
                daemon("stand-in-$port-session") { session(socket) }
            }
        }
    }

    override fun stop() {
        listener?.close()
        listener = null
        connections.forEach { runCatching { it.close() } }
        connections.clear()
    }

    private fun session(socket: Socket) = socket.use {
        try {
            socket.soTimeout = 15_000
            val input = socket.getInputStream()
            val reply = answer(readLine(input) ?: return@use)
            socket.getOutputStream().apply { write((reply.text + "\n").toByteArray()); flush() }
            if (!reply.accepted) return@use
            socket.soTimeout = 0
            val discard = ByteArray(8192)
            while (input.read(discard) >= 0) Unit
        } catch (_: Exception) {
            // The client went away, or stop() closed the socket.
        } finally {
            connections -= socket
        }
    }

    /** One UTF-8 line of at most 1024 bytes, without its LF or CRLF; null at end of stream or when too long. */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (line.size() <= 1024) {
            when (val b = input.read()) {
                -1 -> return null
                '\n'.code -> return line.toString(Charsets.UTF_8).removeSuffix("\r")
                else -> line.write(b)
            }
        }
        return null
    }
}

/** The Reality (VLESS) end: `VLESS <uuid>` is accepted with `OK` when the uuid is a reality server's id. */
class RealityServerEnd : TcpServerEnd(StandInServers.REALITY_PORT) {
    override fun answer(line: String): Reply {
        val id = line.removePrefix("VLESS ").takeIf { it != line }
        val known = StandInServers.bundleServers("reality").any { it.optString("id") == id }
        return if (known) Reply("OK", true) else Reply("DENIED", false)
    }
}

/**
 * The Cloak + OpenVPN end: `AUTH <username> <password>` matching a cloakOpenVpn entry gets
 * `IFCONFIG 10.8.0.<n> 24`, n counting from 2 to 254 and then again from 2.
 */
class CloakOpenVpnServerEnd : TcpServerEnd(StandInServers.CLOAK_PORT) {
    private var next = 2

    override fun answer(line: String): Reply {
        val words = line.split(' ', limit = 3)
        val known = words.size == 3 && words[0] == "AUTH" && StandInServers.bundleServers("cloakOpenVpn")
            .any { it.optString("username") == words[1] && it.optString("password") == words[2] }
        return if (known) Reply("IFCONFIG 10.8.0.${nextHost()} 24", true) else Reply("AUTH_FAILED", false)
    }

    @Synchronized private fun nextHost(): Int = next.also { next = if (it >= 254) 2 else it + 1 }

    @Synchronized override fun start() {
        next = 2
        super.start()
    }
}

/** The AmneziaWG end: a datagram starting with `AWG-HANDSHAKE ` gets `AWG-OK` back. */
class AwgServerEnd : UdpStandIn(StandInServers.AWG_PORT) {
    override fun answer(query: ByteArray): ByteArray? =
        "AWG-OK".toByteArray().takeIf { String(query, Charsets.ISO_8859_1).startsWith("AWG-HANDSHAKE ") }
}

/** A UDP server on loopback that answers each datagram it can, and ignores the others. */
abstract class UdpStandIn(private val port: Int) : StandIn {
    @Volatile private var socket: DatagramSocket? = null

    abstract fun answer(query: ByteArray): ByteArray?

    override fun start() {
        val socket = DatagramSocket(null as SocketAddress?).apply {
            reuseAddress = true
            bind(InetSocketAddress(StandInServers.HOST, this@UdpStandIn.port))
        }
        this.socket = socket
        daemon("stand-in-udp-$port") {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (!socket.isClosed) {
                runCatching {
                    packet.setLength(2048)
                    socket.receive(packet)
                    answer(packet.data.copyOf(packet.length))?.let { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
                }
            }
        }
    }

    override fun stop() {
        socket?.close()
        socket = null
    }
}
