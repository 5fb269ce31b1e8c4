package com.soltatia.iconnect

import android.util.Base64
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class CloakOpenVpnTransportConfig(
    val serverId: String, val address: String, val port: Int, val uid: String,
    val publicKey: String, val serverName: String, val browserSig: String,
    val numConn: Int, val username: String, val password: String, val caCertificate: String,
    val probeUrl: String, val dns: List<String>, val mtu: Int, val allowedIPs: List<String>,
) {
    companion object {
        /**
         * A missing serverId, browserSig or numConn falls back to "default", "chrome" or 4. Every
         * other key is required, and getString/getInt throw JSONException when it is absent.
         */
        fun fromProvisioning(raw: JSONObject, dns: List<String>, mtu: Int, allowedIPs: List<String>) = CloakOpenVpnTransportConfig(
            raw.optString("serverId", "default"), raw.getString("address"), raw.getInt("port"),
            raw.getString("uid"), raw.getString("publicKey"), raw.getString("serverName"),
            raw.optString("browserSig", "chrome"), raw.optInt("numConn", 4),
            raw.getString("username"), raw.getString("password"),
            raw.getString("caCertificate"), raw.getString("probeUrl"), dns, mtu, allowedIPs
        ).also { it.validate() }

        fun fromStoredJson(value: String): CloakOpenVpnTransportConfig? {
            // A blank stored value means nothing was saved, so this returns null rather than
            // failing to parse.
            if (value.isBlank()) return null
            val raw = JSONObject(value)
            return fromProvisioning(raw, strings(raw.getJSONArray("dns")), raw.getInt("mtu"), strings(raw.getJSONArray("allowedIps")))
        }

        private fun strings(arr: JSONArray) = (0 until arr.length()).map { arr.getString(it) }
    }

    fun validate() {
        // Значение непустое и без переводов строки (\n, \r)
        fun safe(value: String) = value.isNotBlank() && !value.contains('\n') && !value.contains('\r')

        require(
            safe(address) && safe(serverName) && safe(browserSig) &&
                safe(username) && safe(password)
        )
        // For example, numConn 0 or 9 fails, while 1 through 8 passes.
        require(port in 1..65535 && numConn in 1..8)

        // A uid that is not valid Base64 makes decode throw IllegalArgumentException before the
        // 16-byte check runs.
        require(Base64.decode(uid, Base64.DEFAULT).size == 16)
        require(Base64.decode(publicKey, Base64.DEFAULT).size == 32)

        require(caCertificate.length <= 32_768 && "BEGIN CERTIFICATE" in caCertificate)
        val probe = URI(probeUrl)
        require(probe.scheme == "https" && !probe.host.isNullOrBlank())
        require(dns.isNotEmpty() && dns.all(::safe))
        require(mtu in 576..9000 && allowedIPs.isNotEmpty() && allowedIPs.all(::safe))
    }

    fun toStoredJson(): String = JSONObject().put("serverId", serverId).put("address", address)
        .put("port", port).put("uid", uid).put("publicKey", publicKey)
        .put("serverName", serverName).put("browserSig", browserSig)
        .put("numConn", numConn).put("username", username).put("password", password)
        .put("caCertificate", caCertificate).put("probeUrl", probeUrl)
        .put("dns", JSONArray(dns)).put("mtu", mtu)
        .put("allowedIps", JSONArray(allowedIPs)).toString()

    fun cloakJson(localPort: Int): String = JSONObject().put("Transport", "direct").put("ProxyMethod", "openvpn")
        .put("EncryptionMethod", "plain").put("UID", uid).put("PublicKey", publicKey)
        .put("ServerName", serverName).put("BrowserSig", browserSig).put("NumConn", numConn)
        .put("RemoteHost", address).put("RemotePort", port.toString())
        .put("LocalHost", "127.0.0.1").put("LocalPort", localPort.toString())
        .put("StreamTimeout", 30).toString()

    /**
     * Each certificate newline gets the template's eight-space indent, so trimIndent strips one
     * even margin and the PEM lines end up unindented like the directives.
     */
    fun openVpnProfile(localPort: Int): String = """
        client
        dev tun
        proto tcp-client
        remote 127.0.0.1 $localPort
        auth-user-pass
        auth-nocache
        remote-cert-tls server
        verify-x509-name iconnect-openvpn name
        data-ciphers AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305
        auth SHA256
        resolv-retry 5
        connect-timeout 8
        connect-retry-max 1
        nobind
        persist-key
        verb 3
        <ca>
        ${caCertificate.replace("\n", "\n        ")}
        </ca>
    """.trimIndent()
}
