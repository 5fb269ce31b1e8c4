/*
 * Checks that an HTTPS URL answers through a VPN network. It resolves the host with a UDP DNS
 * query to the network's DNS servers. It then tries each returned address with a TLS connection, a
 * GET request and a check for a 2xx status line. Every socket is bound to the network and
 * registered with the ProbeDeadline, and between steps the network and deadline are rechecked, so
 * a changed VPN aborts the probe instead of moving to the next address. An IOException from one
 * address moves on to the next; any other failure propagates.
 */
package com.soltatia.iconnect

import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal object SocketTrafficProbe {
    fun verify(rawUrl: String, network: ProbeSocketNetwork, deadline: ProbeDeadline) {
        val url = URI(rawUrl)
        val host = url.host
        require(
            url.scheme == "https" &&
                !host.isNullOrBlank() &&
                url.userInfo == null &&
                url.fragment == null &&
                (url.port == -1 || url.port in 1..65535) &&
                !host.contains(':') &&
                !host.all { it.isDigit() || it == '.' }
        ) { "Для проверки нужен HTTPS URL с DNS-именем" }
        val dnsQuery = ProbeDns.query(host)
        checkNetwork(deadline, network)
        // Resolve the host through the VPN's own DNS servers, taking the first one that answers.
        val addresses = network.dnsServers().firstNotNullOfOrNull { server ->
            checkNetwork(deadline, network)
            // The socket is registered with the deadline and released in finally, whether the
            // exchange succeeds or fails.
            val socket = DatagramSocket(null).let(deadline::own)
            try {
                network.bind(socket)
                require(!server.isUnresolved) { "DNS-сервер должен быть задан IP-адресом" }
                socket.connect(server)
                // Each server gets at most 2 seconds, or less when the deadline is nearer, e.g.
                // 800 ms left gives 800.
                socket.soTimeout = minOf(2_000, deadline.remainingMs())
                socket.send(DatagramPacket(dnsQuery, dnsQuery.size))
                val response = DatagramPacket(ByteArray(4_096), 4_096)
                socket.receive(response)
                ProbeDns.addresses(
                    dnsQuery,
                    response.data.copyOf(response.length),
                )
            } catch (_: IOException) {
                // An I/O failure moves on to the next server only if the network and deadline
                // still hold; null keeps firstNotNullOfOrNull searching.
                checkNetwork(deadline, network)
                null
            } finally {
                deadline.release(socket)
            }
        }
        checkNetwork(deadline, network)
        // Null here means every server failed or none yielded addresses.
        val targets = addresses ?: throw IOException("DNS через VPN не отвечает")
        var lastFailure: IOException? = null
        for (address in targets) {
            checkNetwork(deadline, network)
            val socket = Socket()
            deadline.own(socket)
            val port = if (url.port == -1) 443 else url.port
            val secure = try {
                network.bind(socket)
                socket.connect(
                    InetSocketAddress(address, port),
                    deadline.remainingMs(),
                )
                ((SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, url.host, port, true) as SSLSocket)
                    .let(deadline::own)
            } catch (failure: IOException) {
                // A failed TCP connect or TLS wrap records the error and tries the next address.
                lastFailure = failure
                finishFailedAttempt(socket, deadline, network)
                continue
            } catch (failure: Throwable) {
                // Non-I/O failures release the plain socket and abort the whole probe.
                deadline.release(socket)
                throw failure
            }
            val terminalFailure = try {
                // The TLS socket wraps a connection to a raw address, so hostname verification and
                // SNI must be set to the URL host explicitly.
                secure.sslParameters = secure.sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                    serverNames = listOf(SNIHostName(url.host))
                }
                secure.soTimeout = deadline.remainingMs()
                secure.startHandshake()
                checkNetwork(deadline, network)
                val path = url.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
                val query = url.rawQuery?.let { "?$it" }.orEmpty()
                val target = path + query
                // Only printable ASCII without spaces may appear in the request target, so it
                // cannot break the request line.
                require(target.all { it in '!'..'~' }) {
                    "Некорректный путь HTTPS проверки"
                }
                // The port appears in the Host header only when it is not 443, e.g. 8443 gives
                // host:8443.
                val hostHeader = url.host + if (port == 443) "" else ":$port"
                secure.outputStream.write(
                    (
                        "GET $target HTTP/1.1\r\n" +
                            "Host: $hostHeader\r\n" +
                            "Connection: close\r\n" +
                            "Cache-Control: no-cache, no-store\r\n\r\n"
                        ).toByteArray(Charsets.US_ASCII)
                )
                secure.outputStream.flush()
                // Before each byte, the network is rechecked and the read timeout shrinks to what
                // remains of the deadline.
                readStatus(secure.inputStream) {
                    checkNetwork(deadline, network)
                    secure.soTimeout = deadline.remainingMs()
                }
                checkNetwork(deadline, network)
                null
            } catch (failure: Throwable) {
                failure
            }
            // A failure while releasing the TLS socket takes precedence over the request failure.
            val releaseFailure = runCatching { deadline.release(secure) }
                .exceptionOrNull()
            val failure = releaseFailure ?: terminalFailure
            // On success only the plain socket is still to be released before returning.
            if (failure == null) {
                deadline.release(socket)
                return
            }
            if (failure is IOException) {
                lastFailure = failure
                finishFailedAttempt(socket, deadline, network)
                continue
            }
            deadline.release(socket)
            throw failure
        }
        throw lastFailure ?: IOException("HTTPS через VPN не отвечает")
    }

    private fun checkNetwork(
        deadline: ProbeDeadline,
        network: ProbeSocketNetwork,
    ) {
        deadline.remainingMs()
        check(network.isCurrentVpn()) { "VPN-сеть отсутствует или изменилась" }
    }

    /**
     * Rechecks network and deadline before releasing, so a failed check takes precedence over the
     * attempt's own error; the socket is released either way.
     */
    private fun finishFailedAttempt(
        socket: Socket,
        deadline: ProbeDeadline,
        network: ProbeSocketNetwork,
    ) {
        try {
            checkNetwork(deadline, network)
        } catch (failure: Throwable) {
            deadline.release(socket)
            throw failure
        }
        deadline.release(socket)
    }

    // Reads only the status line and accepts any 2xx response.
    internal fun readStatus(
        input: InputStream,
        beforeRead: () -> Unit,
    ) {
        val line = StringBuilder()
        // At most 1,024 bytes are read. The line must end in \r\n and match, e.g. "HTTP/1.1 204 No
        // Content" passes, "HTTP/2 200" fails.
        repeat(1_024) {
            beforeRead()
            val value = input.read()
            if (value == -1) throw IOException("Неполный HTTPS-ответ")
            if (value == '\n'.code) {
                if (!Regex("""HTTP/1\.[01] 2[0-9]{2}(?: [^\r\n]*)?\r""").matches(line)) {
                    throw IOException("HTTPS-проверка VPN не прошла")
                }
                return
            }
            // Each byte becomes one char, so non-ASCII bytes cannot match the pattern.
            line.append(value.toChar())
        }
        throw IOException("Слишком длинный HTTPS-ответ")
    }
}
