// Stands in for the VPN service's device enrolment, POST
// https://vpn-service.example/v1/provisioning/enroll: a new device waits with an approval code
// until an operator approves or refuses it; an approved device gets bundle.json.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class ProvisioningServer {
    enum class State { PENDING, APPROVED, REFUSED }

    private class Device(var publicKey: String, var code: String, var state: State)

    /** By installationId; iteration order is the order in which devices began to wait. */
    private val devices = LinkedHashMap<String, Device>()
    private val random = SecureRandom()

    /** While false the enrolment path drops every connection unanswered, like a server that is down. */
    @Volatile var reachable = true

    @Synchronized fun reset() {
        devices.clear()
        reachable = true
    }

    /** Approves the pending device holding [code]; false when no pending device has it. */
    fun approve(code: String): Boolean = decide(code, State.APPROVED)

    /** Refuses the pending device holding [code]; false when no pending device has it. */
    fun refuse(code: String): Boolean = decide(code, State.REFUSED)

    /** The codes of the devices waiting for a decision, oldest first. */
    @Synchronized fun pendingCodes(): List<String> =
        devices.values.filter { it.state == State.PENDING }.map { it.code }

    @Synchronized private fun decide(code: String, state: State): Boolean {
        val device = devices.values.firstOrNull { it.state == State.PENDING && it.code == code } ?: return false
        device.state = state
        return true
    }

    fun handle(exchange: HttpExchange) {
        if (!reachable) return exchange.drop()
        if (exchange.requestURI.path != PATH) return exchange.send(404)
        if (!exchange.allows("POST")) return
        val request = json(exchange.body() ?: return)
        val installationId = request?.opt("installationId") as? String
        val publicKey = request?.opt("publicKey") as? String
        if (installationId == null || installationId.isBlank() || installationId.length > 128 ||
            publicKey == null || !isKey(publicKey)
        ) return exchange.send(400, JSONObject().put("status", "invalid").put("message", "Некорректный запрос").toString())
        val (state, code) = enrol(installationId, publicKey)
        when (state) {
            State.APPROVED -> {
                // Read on each request so that edits to bundle.json take effect; it must parse.
                exchange.send(200, JSONObject().put("status", "approved").put("bundle", StandInServers.bundle()).toString())
            }
            State.REFUSED -> exchange.send(403, JSONObject().put("status", "refused").put("message", REFUSED).toString())
            State.PENDING -> exchange.send(202, JSONObject().put("status", "pending").put("approvalCode", code)
                .put("retryAfterSeconds", 2).toString())
        }
    }

    /**
     * Records the device and returns its state and approval code. An approval holds for the key it was given to:
     * an approved device that comes back with another key waits for a new decision.
     */
    @Synchronized private fun enrol(installationId: String, publicKey: String): Pair<State, String> {
        val device = devices[installationId]
        if (device == null || device.state == State.APPROVED && device.publicKey != publicKey) {
            devices.remove(installationId)
            devices[installationId] = Device(publicKey, newCode(), State.PENDING)
        } else if (device.state == State.PENDING) {
            device.publicKey = publicKey
        }
        return devices.getValue(installationId).let { it.state to it.code }
    }

    private fun newCode(): String {
        while (true) {
            val code = "%06d".format(random.nextInt(1_000_000))
            if (devices.values.none { it.code == code }) return code
        }
    }

    private fun isKey(value: String) = runCatching { Base64.getDecoder().decode(value).size == 32 }.getOrDefault(false)

    companion object {
        const val PATH = "/v1/provisioning/enroll"
        const val REFUSED = "Устройство отклонено оператором"
    }
}
