// Stands in for the Xray core, a native Go engine that no registry serves. It takes the JSON
// configuration and the VPN interface, reaches the VLESS server the configuration names with a
// one-line greeting (its stand-in server end answers OK), runs while that connection lives, and
// stops when asked. It carries no traffic.
package xray

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

object XrayCore {
    private var connection: Socket? = null
    private var reader: Thread? = null
    @Volatile private var running = false

    /** False when the server cannot be reached or refuses the user. */
    @Synchronized
    fun start(configJson: String, tunFd: Int): Boolean {
        check(connection == null) { "Xray core already started" }
        val outbound = JSONObject(configJson).getJSONArray("outbounds").getJSONObject(0)
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val user = server.getJSONArray("users").getJSONObject(0)
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 5_000)
            socket.soTimeout = 5_000
            socket.getOutputStream().write("VLESS ${user.getString("id")}\n".toByteArray())
            val reply = socket.getInputStream().bufferedReader().readLine()
            if (reply != "OK") throw IOException("VLESS server refused: $reply")
            socket.soTimeout = 0
        } catch (failure: IOException) {
            socket.close()
            return false
        }
        connection = socket
        running = true
        reader = Thread({
            runCatching { while (socket.getInputStream().read() >= 0) Unit }
            running = false
        }, "xray-core-$tunFd").apply { isDaemon = true; start() }
        return true
    }

    /** Closes the server connection; true once the core has ended. */
    @Synchronized
    fun stop(): Boolean {
        connection?.close()
        reader?.join(2_000)
        connection = null
        reader = null
        return !running
    }

    fun isRunning(): Boolean = running
}
