/*
 * Enrols the device by POSTing its installation id and public key as JSON, repeating the request
 * until the service answers 200 with a configuration bundle. enroll runs the polling loop. post
 * performs one request and turns network errors into ProvisioningUnavailableException. parseBundle
 * builds the ProvisionedConfig and splices the local private key into each AWG config.
 */
package com.soltatia.iconnect

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enrols the device with the VPN service. Only the public key leaves the device; the private key
 * completes each AWG [Interface] section here.
 */
class ProvisioningClient(private val testLab: Boolean) {
    /**
     * Asks again after the pause the service gives while an operator has not approved the device;
     * onPending gets each new approval code. No answer, a refused connection or a time-out throws
     * ProvisioningUnavailableException; a refusal or a malformed bundle throws
     * IllegalStateException with a message for the screen.
     */
    fun enroll(
        keyPair: KeyPair,
        installationId: String,
        onPending: (String) -> Unit,
    ): ProvisionedConfig {
        // The same body is sent on every poll.
        val request = JSONObject()
            .put("installationId", installationId)
            .put("publicKey", keyPair.publicKey.toBase64())
        // Remembers the last code passed to onPending, so a 202 that repeats the code does not
        // call it again: the codes A, A, B give two calls.
        var shownCode: String? = null
        while (true) {
            val (status, answer) = post(request)
            // Any status other than 200 or 202, redirects and server errors included, throws
            // IllegalStateException with the service's message, or with a text containing the
            // status when that message is blank.
            when (status) {
                200 -> return parseBundle(answer.getJSONObject("bundle"), keyPair)
                202 -> {
                    val code = answer.getString("approvalCode")
                    if (code != shownCode) onPending(code)
                    shownCode = code
                    // The pause is retryAfterSeconds, 2 by default, clamped to 1..30: 0 gives 1 s
                    // and 120 gives 30 s. Thread.sleep blocks the calling thread and throws
                    // InterruptedException if that thread is interrupted.
                    Thread.sleep(answer.optLong("retryAfterSeconds", 2L).coerceIn(1L, 30L) * 1_000L)
                }
                else -> throw IllegalStateException(
                    answer.optString("message").ifBlank { "Сервис отказал в регистрации (HTTP $status)" }
                )
            }
        }
    }

    private fun post(body: JSONObject): Pair<Int, JSONObject> {
        // Covers only opening the connection and writing the body; failures in reading the
        // response are mapped separately below.
        val connection = try {
            (URL(ENROLL_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        } catch (failure: IOException) {
            throw ProvisioningUnavailableException("Сервис регистрации недоступен", failure)
        }
        try {
            val status = connection.responseCode
            // For error statuses HttpURLConnection.inputStream throws, so those bodies come from
            // errorStream, which may be null; a null stream gives empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty JSONObject, so enroll sees missing fields
            // and falls back to optString's and optLong's defaults.
            return status to (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
        } catch (failure: IOException) {
            throw ProvisioningUnavailableException("Сервис регистрации недоступен", failure)
        } finally {
            // Runs whether the read succeeded or threw.
            connection.disconnect()
        }
    }

    /**
     * Any exception while reading the bundle, including one from Config.parse, becomes an
     * IllegalStateException with the original as its cause.
     */
    private fun parseBundle(bundle: JSONObject, keys: KeyPair): ProvisionedConfig = try {
        val dns = bundle.getJSONArray("dns").strings()
        val mtu = bundle.getInt("mtu")
        val allowedIPs = bundle.getJSONArray("allowedIps").strings()
        val privateKey = "PrivateKey = ${keys.privateKey.toBase64()}"
        // Each AWG config gets the PrivateKey line inserted right after its first literal
        // "[Interface]" header. awg is required, while missing reality or cloakOpenVpn arrays give
        // empty lists through objects(). An absent diagnosticsByServer gives an empty map.
        ProvisionedConfig(
            awg = bundle.getJSONArray("awg").objects().map { server ->
                val raw = server.getString("config").replaceFirst("[Interface]", "[Interface]\n$privateKey")
                // The parsed result is discarded: it only validates the text, and a parse failure
                // rejects the whole bundle. The stored config is the raw text, private key
                // included.
                Config.parse(raw.byteInputStream())
                AwgTransportConfig(server.getString("serverId"), raw)
            },
            reality = bundle.optJSONArray("reality").objects()
                .map { RealityTransportConfig.fromProvisioning(it, dns, mtu, allowedIPs) },
            cloakOpenVpn = bundle.optJSONArray("cloakOpenVpn").objects()
                .map { CloakOpenVpnTransportConfig.fromProvisioning(it, dns, mtu, allowedIPs) },
            policy = TransportPolicy.fromJson(bundle.optJSONObject("policy")),
            diagnosticsUrl = bundle.getString("diagnosticsUrl"),
            diagnosticsToken = bundle.getString("diagnosticsToken"),
            diagnosticsByServer = bundle.optJSONObject("diagnosticsByServer")
                ?.let { map -> map.keys().asSequence().associateWith { map.getString(it) } }
                .orEmpty(),
        )
    } catch (failure: Exception) {
        throw IllegalStateException("Сервис прислал некорректную конфигурацию", failure)
    }

    /**
     * getString throws on an element that is not a string, which parseBundle turns into its
     * IllegalStateException.
     */
    private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    private companion object {
        const val ENROLL_URL = "https://vpn-service.example/v1/provisioning/enroll"
    }
}
