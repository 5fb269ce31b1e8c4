// Stands in for the OpenVPN engine, native code that no registry serves. It reads the profile's
// remote and connect-timeout, connects, logs in with the credentials, hands the interface settings
// the server pushes (IFCONFIG <address> <prefix> from its stand-in server end) to the caller, and
// runs until asked to stop or the server ends the session. It carries no traffic.
package openvpn

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

class OpenVpnEngine(private val profile: String, private val username: String, private val password: String) {
    @Volatile private var socket: Socket? = null
    @Volatile private var stopped = false

    /** Blocks while the session lasts; throws when it cannot connect, log in or set up the interface. */
    fun run(onInterface: (address: String, prefixLength: Int) -> Unit) {
        val remote = option("remote") ?: throw IOException("Profile has no remote")
        val timeoutMs = (option("connect-timeout")?.firstOrNull()?.toIntOrNull() ?: 10) * 1_000
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        val connection = connect(InetSocketAddress(remote[0], remote[1].toInt()), timeoutMs, deadline)
        connection.getOutputStream().write("AUTH $username $password\n".toByteArray())
        val reply = connection.getInputStream().bufferedReader().readLine()?.split(' ')
            ?: throw IOException("Server closed the session")
        if (reply.size != 3 || reply[0] != "IFCONFIG") throw IOException("Login refused: ${reply.joinToString(" ")}")
        onInterface(reply[1], reply[2].toInt())
        try {
            while (connection.getInputStream().read() >= 0) Unit
        } catch (failure: IOException) {
            if (!stopped) throw failure
        }
        if (!stopped) throw IOException("Server ended the session")
    }

    fun stop() {
        stopped = true
        socket?.close()
    }

    private fun option(name: String): List<String>? = profile.lineSequence().map { it.trim().split(Regex("\\s+")) }
        .firstOrNull { it.first() == name }?.drop(1)

    /** Retries a refused connection until the deadline, as the local relay may still be starting. */
    private fun connect(address: InetSocketAddress, timeoutMs: Int, deadline: Long): Socket {
        while (true) {
            if (stopped) throw IOException("Stopped")
            val candidate = Socket().also { socket = it }
            try {
                candidate.connect(address, timeoutMs)
                return candidate
            } catch (refused: ConnectException) {
                candidate.close()
                if (System.nanoTime() >= deadline) throw refused
                Thread.sleep(100)
            }
        }
    }
}
