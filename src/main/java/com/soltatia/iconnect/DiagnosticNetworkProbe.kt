/*
 * Runs network diagnostics over one specific Android Network. It offers a DNS lookup sent over UDP
 * to that network's own DNS servers, a TCP connect check, and a plain or TLS HTTP request whose
 * result is reduced to its status code. Each socket is registered with the ProbeDeadline through
 * own and released in a finally block. Each timeout comes from the deadline's remainingMs. tcp and
 * http resolve hosts through publicAddresses, which in turn uses resolve. Failures surface as
 * DiagnosticProbeException codes or as the underlying IOExceptions.
 */
package com.soltatia.iconnect

import android.net.ConnectivityManager
import android.net.Network
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class DiagnosticNetworkProbe(
    private val manager: ConnectivityManager,
    private val network: Network,
) {
    fun resolve(host: String, deadline: ProbeDeadline): List<InetAddress> {
        val query = ProbeDns.query(host)
        // Only the first two DNS servers of the network's link properties are tried. With no link
        // properties or no servers, the loop is skipped and "dns-no-answer" is thrown.
        val servers = manager.getLinkProperties(network)?.dnsServers.orEmpty().take(2)
        for (server in servers) {
            val socket = deadline.own(DatagramSocket(null))
            try {
                network.bindSocket(socket)
                socket.connect(InetSocketAddress(server, 53))
                // Each server gets at most 1.5 seconds, or less when the deadline has less time
                // left.
                socket.soTimeout = minOf(1_500, deadline.remainingMs())
                socket.send(DatagramPacket(query, query.size))
                val packet = DatagramPacket(ByteArray(4_096), 4_096)
                socket.receive(packet)
                // The reply is trimmed from the 4096-byte buffer to the bytes actually received,
                // and it is passed along with the query that was sent.
                return ProbeDns.addresses(query, packet.data.copyOf(packet.length))
            } catch (e: IOException) {
                // Check the deadline before trying the next server
                deadline.remainingMs()
            } finally {
                deadline.release(socket)
            }
        }
        throw DiagnosticProbeException("dns-no-answer")
    }

    /**
     * An IP literal skips DNS. Otherwise resolve is used. Every resulting address is then parsed
     * again from its text form, so a failure there propagates to the caller.
     */
    private fun publicAddresses(host: String, deadline: ProbeDeadline): List<InetAddress> =
        (runCatching { DiagnosticIpProbe.parse(host) }.getOrNull()?.let(::listOf) ?: resolve(host, deadline))
            .also { addresses ->
                addresses.forEach { DiagnosticIpProbe.parse(requireNotNull(it.hostAddress)) }
            }

    fun tcp(host: String, port: Int, deadline: ProbeDeadline) {
        require(port in 1..65_535)
        // Only the first address is tried. There is no fallback to the others.
        val address = publicAddresses(host, deadline).first()
        val socket = deadline.own(Socket())
        try {
            network.bindSocket(socket)
            socket.connect(InetSocketAddress(address, port), deadline.remainingMs())
        } finally {
            deadline.release(socket)
        }
    }

    fun http(
        raw: String,
        deadline: ProbeDeadline,
        ipOverride: String = "",
    ): String {
        val uri = URI(raw)
        require(uri.scheme in setOf("http", "https") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.rawQuery == null &&
            raw.length <= 512
        )
        val host = uri.host.removeSurrounding("[", "]")
        val port = uri.port.takeIf { it != -1 } ?: if (uri.scheme == "https") 443 else 80
        require(port in 1..65_535)
        // A non-null literal means the host is an IP address. In that case no SNI name is set
        // below, since SNI carries only host names.
        val literal = runCatching { DiagnosticIpProbe.parse(host) }.getOrNull()
        // An override replaces only the connect address. The Host header, SNI and certificate
        // check still use the URI host.
        val addresses = if (ipOverride.isNotBlank()) listOf(DiagnosticIpProbe.parse(ipOverride)) else publicAddresses(host, deadline)
        val rawSocket = deadline.own(Socket())
        try {
            network.bindSocket(rawSocket)
            rawSocket.connect(InetSocketAddress(addresses.first(), port), deadline.remainingMs())
            val socket: Socket = if (uri.scheme == "https") {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val ssl = deadline.own(factory.createSocket(rawSocket, host, port, true) as SSLSocket)
                val parameters = ssl.sslParameters
                // This makes the TLS handshake verify the certificate against the URI host.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                if (literal == null) parameters.serverNames = listOf(SNIHostName(host))
                ssl.sslParameters = parameters
                ssl.soTimeout = deadline.remainingMs()
                ssl.startHandshake()
                ssl
            } else {
                rawSocket
            }
            socket.soTimeout = deadline.remainingMs()
            return socket.headResponse(host, uri, port, deadline)
        } finally {
            deadline.release(rawSocket)
        }
    }

    private fun Socket.headResponse(
        host: String,
        uri: URI,
        port: Int,
        deadline: ProbeDeadline,
    ): String {
        // An empty path is sent as "/".
        val path = uri.rawPath?.takeIf(String::isNotEmpty) ?: "/"
        // Only printable ASCII without spaces is allowed. This keeps CR, LF and spaces out of the
        // request line.
        require(path.all { it.code in 33..126 })
        // IPv6 literals are bracketed again, so host "::1" with port 8080 gives "Host:
        // [::1]:8080".
        val hostHeader = if (host.contains(':')) "[$host]" else host
        getOutputStream().write(
            "GET $path HTTP/1.1\r\nHost: $hostHeader:$port\r\nConnection: close\r\nCache-Control: no-cache\r\n\r\n"
                .toByteArray(Charsets.US_ASCII),
        )
        val status = StringBuilder()
        // Only the status line is read, one byte at a time, up to 1024 bytes.
        for (index in 0 until 1_024) {
            deadline.remainingMs()
            val value = getInputStream().read().also {
                if (it < 0) {
                    throw DiagnosticProbeException("http-eof")
                }
            }
            if (value == '\n'.code) {
                // The status keeps its trailing \r, because the \n is never appended. For example,
                // "HTTP/1.1 204 No Content\r" yields "http-204".
                val code = Regex("""HTTP/1\.[01] ([0-9]{3})(?: .*?)?\r""")
                    .matchEntire(status)
                    ?.groupValues
                    ?.get(1)
                    ?: throw DiagnosticProbeException("http-invalid-status")
                return "http-$code"
            }
            status.append(value.toChar())
        }
        throw DiagnosticProbeException("http-header-limit")
    }
}
