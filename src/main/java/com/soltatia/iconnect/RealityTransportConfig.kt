/*
 * Holds the settings for a REALITY-style transport (server, credentials, TLS fingerprint, DNS, MTU
 * and routes) and checks them. Both builders in the companion go through fromProvisioning, which
 * runs validate, so every instance they return has passed the checks. Otherwise they throw.
 * toStoredJson writes exactly the keys that fromStoredJson reads back, so a saved config can be
 * restored and is checked again on load.
 */
package com.soltatia.iconnect

import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class RealityTransportConfig(
    val serverId: String, val address: String, val port: Int, val id: String,
    val flow: String, val serverName: String, val password: String, val shortId: String,
    val fingerprint: String, val spiderX: String, val probeUrl: String,
    val dns: List<String>, val mtu: Int, val allowedIPs: List<String>,
) {
    fun validate() {
        // isSafeValue accepts a string only if it is not blank and has no CR or LF characters.
        require(isSafeValue(address) && isSafeValue(serverName) && isSafeValue(password))
        // UUID.fromString is called only to throw on a malformed id; its result is discarded.
        require(port in 1..65535); UUID.fromString(id); require(flow == "xtls-rprx-vision")
        require(fingerprint in ALLOWED_FINGERPRINTS)
        // shortId: up to 16 hex digits, even length
        require(shortId.length <= 16 && shortId.length % 2 == 0 && shortId.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
        require(spiderX.startsWith("/") && isSafeValue(spiderX))
        val uri = URI(probeUrl); require(uri.scheme == "https" && !uri.host.isNullOrBlank())
        require(dns.isNotEmpty() && dns.all(::isSafeValue)); require(mtu in 576..9000)
        require(allowedIPs.isNotEmpty() && allowedIPs.all(::isSafeValue))
    }

    /**
     * Lists are stored as JSON arrays, and allowedIPs goes under the key "allowedIps", which
     * fromStoredJson must match.
     */
    fun toStoredJson(): String = JSONObject().put("serverId", serverId).put("address", address).put("port", port)
        .put("id", id).put("flow", flow).put("serverName", serverName).put("password", password)
        .put("shortId", shortId).put("fingerprint", fingerprint).put("spiderX", spiderX).put("probeUrl", probeUrl)
        .put("dns", JSONArray(dns)).put("mtu", mtu).put("allowedIps", JSONArray(allowedIPs)).toString()

    companion object {
        fun fromStoredJson(value: String): RealityTransportConfig? {
            // Blank input means nothing is stored and gives null. Malformed non-blank JSON throws
            // instead.
            if (value.isBlank()) return null
            val raw = JSONObject(value)
            return fromProvisioning(raw, raw.getJSONArray("dns").strings(), raw.getInt("mtu"), raw.getJSONArray("allowedIps").strings())
        }

        fun fromProvisioning(
            raw: JSONObject, dns: List<String>, mtu: Int, allowedIPs: List<String>,
        ): RealityTransportConfig = RealityTransportConfig(
            raw.optString("serverId", "default"), raw.getString("address"), raw.getInt("port"), raw.getString("id"),
            raw.optString("flow", "xtls-rprx-vision"), raw.getString("serverName"), raw.getString("password"),
            raw.optString("shortId"), raw.optString("fingerprint", "chrome"), raw.optString("spiderX", "/"),
            raw.getString("probeUrl"), dns, mtu, allowedIPs,
        ).also { it.validate() }

        private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
        private fun isSafeValue(value: String): Boolean =
            value.isNotBlank() && !value.contains('\n') && !value.contains('\r')

        private val ALLOWED_FINGERPRINTS = setOf("chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized")
    }
}
