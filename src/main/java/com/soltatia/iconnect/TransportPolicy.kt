/*
 * Holds the order in which VPN transports are tried, each one's attempt timeout and cooldown, a
 * total timeout and a probe URL. fromJson lays a JSON object over the defaults and then runs
 * validate, which throws on any out-of-range value; toJson writes the same keys that fromJson
 * reads.
 */
package com.soltatia.iconnect

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class TransportPolicy(
    val order: List<String> = PREFERRED_ORDER,
    val attemptTimeoutSeconds: Map<String, Int> =
        mapOf(
            "amneziawg" to 18,
            "vless-reality" to 20,
            "cloak-openvpn" to 25,
        ),
    val totalTimeoutSeconds: Int = 58,
    val cooldownSeconds: Map<String, Int> =
        mapOf(
            "amneziawg" to 45,
            "vless-reality" to 90,
            "cloak-openvpn" to 120,
        ),
    val probeUrl: String = "https://vpn-service.example/probe",
) {
    fun validate() {
        // Only these two exact lists pass, so any other permutation, a duplicate or a missing
        // transport is rejected.
        require(order == PREFERRED_ORDER || order == LEGACY_ORDER)
        require(totalTimeoutSeconds in 15..180)

        order.forEach { transport ->
            require(attemptTimeoutSeconds.getValue(transport) in 5..60)
            require(cooldownSeconds.getValue(transport) in 5..3600)
        }

        // A malformed string makes this constructor throw URISyntaxException before the scheme and
        // host check runs.
        val url = URI(probeUrl)
        require(url.scheme == "https" && !url.host.isNullOrBlank())
    }

    val connectionOrder: List<String> get() = order

    fun toJson(): JSONObject =
        JSONObject()
            .put("order", JSONArray(order))
            .put("attemptTimeoutSeconds", JSONObject(attemptTimeoutSeconds))
            .put("totalTimeoutSeconds", totalTimeoutSeconds)
            .put("cooldownSeconds", JSONObject(cooldownSeconds))
            .put("probeUrl", probeUrl)

    companion object {
        val PREFERRED_ORDER = listOf("vless-reality", "amneziawg", "cloak-openvpn")
        private val LEGACY_ORDER = listOf("amneziawg", "vless-reality", "cloak-openvpn")

        fun fromJson(raw: JSONObject?): TransportPolicy {
            // A null object gives the defaults without calling validate.
            if (raw == null) return TransportPolicy()
            val defaults = TransportPolicy()
            val order =
                raw.optJSONArray("order")?.let { array ->
                    (0 until array.length()).map { array.getString(it) }
                } ?: defaults.order
            return TransportPolicy(
                order = order,
                attemptTimeoutSeconds = fromJsonMap(raw, "attemptTimeoutSeconds", defaults.attemptTimeoutSeconds),
                totalTimeoutSeconds = raw.optInt("totalTimeoutSeconds", defaults.totalTimeoutSeconds),
                cooldownSeconds = fromJsonMap(raw, "cooldownSeconds", defaults.cooldownSeconds),
                probeUrl = raw.optString("probeUrl", defaults.probeUrl),
            ).also { it.validate() }
        }

        private fun fromJsonMap(
            json: JSONObject,
            key: String,
            defaults: Map<String, Int>,
        ): Map<String, Int> =
            json.optJSONObject(key)?.let { overrides ->
                defaults.mapValues { (transport, default) -> overrides.optInt(transport, default) }
            } ?: defaults
    }
}
