/*
 * Persists provisioned tunnel profiles for three transports, the transport policy, diagnostics
 * settings, per-transport cooldowns and the last successful transport as string entries in
 * EncryptedStore, with lists kept as JSON arrays. save validates every input before writing
 * anything, and writes the revision marker last. The AWG list, the lists read through loadList,
 * the policy and the diagnostics URL and token are used only while that marker equals
 * CURRENT_CONFIG_REVISION. updateAllowedIPs rewrites the allowed address ranges in every stored
 * profile kind.
 */
package com.soltatia.iconnect

import android.content.Context
import org.amnezia.awg.config.Config
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище транспортных профилей поверх EncryptedStore.
 */
class TunnelConfigStore(context: Context) {
    private val store = EncryptedStore(context)

    /**
     * A config saved under another revision counts as absent, so callers see no config until the
     * next save.
     */
    fun hasConfig(): Boolean =
        store.get(CONFIG) != null && store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION

    /**
     * After save, the first AWG server is the same profile that save also writes under CONFIG.
     */
    fun load(): Config? = loadAwgServers().firstOrNull()?.second

    /**
     * Prefers the AWG_SERVERS array; if it is missing, unparsable, empty or the revision differs,
     * it falls back to the single CONFIG entry under server id "default", and otherwise returns an
     * empty list. A malformed entry or invalid raw text throws instead of being skipped.
     */
    fun loadAwgServers(): List<Pair<String, Config>> =
        store.get(AWG_SERVERS)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?.takeIf { store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION }
            ?.let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    item.getString("serverId") to parseAwg(item.getString("raw"))
                }
            }?.takeIf { it.isNotEmpty() }
            ?: store.get(CONFIG)?.takeIf { store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION }
                ?.let { listOf("default" to parseAwg(it)) }
            ?: emptyList()

    /**
     * An empty list falls back to the single REALITY_CONFIG entry, and a null parse of that entry
     * gives an empty list.
     */
    fun loadRealityServers(): List<RealityTransportConfig> =
        loadList(REALITY_SERVERS) { RealityTransportConfig.fromStoredJson(it) }
            .ifEmpty { store.get(REALITY_CONFIG)?.let(RealityTransportConfig::fromStoredJson)?.let(::listOf).orEmpty() }

    fun loadCloakOpenVpnServers(): List<CloakOpenVpnTransportConfig> =
        loadList(CLOAK_OPENVPN_SERVERS) { CloakOpenVpnTransportConfig.fromStoredJson(it) }
            .ifEmpty { store.get(CLOAK_OPENVPN_CONFIG)?.let(CloakOpenVpnTransportConfig::fromStoredJson)?.let(::listOf).orEmpty() }

    /**
     * A missing entry or a revision mismatch yields a default TransportPolicy; malformed stored
     * JSON throws from JSONObject.
     */
    fun loadPolicy(): TransportPolicy =
        store.get(TRANSPORT_POLICY)
            ?.takeIf { store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION }
            ?.let { TransportPolicy.fromJson(JSONObject(it)) }
            ?: TransportPolicy()

    fun loadDiagnosticsUrl(): String =
        store.get(DIAGNOSTICS_URL)?.takeIf { store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION }
            ?: "https://diagnostics.vpn.example/v1/diagnostics"

    fun loadDiagnosticsToken(): String =
        store.get(DIAGNOSTICS_TOKEN)?.takeIf { store.get(CONFIG_REVISION) == CURRENT_CONFIG_REVISION }.orEmpty()

    /**
     * Возвращает адреса диагностики для переданных серверов. Если для сервера нет
     * своего адреса, используется общий адрес диагностики.
     */
    fun loadDiagnosticsUrls(targets: Collection<String>): List<String> {
        // Example: targets ["a", "b"] with a blank or missing URL for "b" give [url of a, general
        // URL]. Duplicates are collapsed, and empty targets still yield the general URL.
        val byServer = store.get(DIAGNOSTICS_BY_SERVER)?.let(::JSONObject)
        return targets.map { serverId ->
            byServer?.optString(serverId)?.takeIf(String::isNotBlank) ?: loadDiagnosticsUrl()
        }.distinct().ifEmpty { listOf(loadDiagnosticsUrl()) }
    }

    /**
     * The value is an epoch time in milliseconds; absent or non-numeric values read as 0, meaning
     * no cooldown.
     */
    fun cooldownUntil(transport: String): Long =
        store.get("cooldown_$transport")?.toLongOrNull() ?: 0L

    fun markFailure(transport: String, cooldownSeconds: Int) {
        // Long arithmetic keeps large cooldowns from overflowing Int. For example, 30 seconds
        // stores now + 30000.
        store.put(
            "cooldown_$transport",
            (System.currentTimeMillis() + cooldownSeconds * 1_000L).toString(),
        )
    }

    fun clearFailure(transport: String) {
        // Writing "0" instead of removing the key reads back as no cooldown.
        store.put("cooldown_$transport", "0")
    }

    fun loadLastSuccessfulTransport(): String? =
        store.get(LAST_SUCCESSFUL_TRANSPORT)

    fun saveLastSuccessfulTransport(transport: String) {
        // Only these three transport ids are accepted; any other value throws
        // IllegalArgumentException.
        require(transport in setOf("amneziawg", "vless-reality", "cloak-openvpn"))
        store.put(LAST_SUCCESSFUL_TRANSPORT, transport)
    }

    fun save(config: ProvisionedConfig) {
        // At least one AWG server is needed because the first one is also stored under CONFIG. All
        // validation runs before any write, so invalid input leaves the stored data untouched.
        require(config.awg.isNotEmpty())
        config.awg.forEach { parseAwg(it.raw) }
        config.reality.forEach(RealityTransportConfig::validate)
        config.cloakOpenVpn.forEach(CloakOpenVpnTransportConfig::validate)
        config.policy.validate()

        store.put(CONFIG, config.awg.first().raw)
        store.put(AWG_SERVERS, JSONArray(config.awg.map {
            JSONObject().put("serverId", it.serverId).put("raw", it.raw)
        }).toString())
        store.put(REALITY_SERVERS, JSONArray(config.reality.map { it.toStoredJson() }).toString())
        store.put(CLOAK_OPENVPN_SERVERS, JSONArray(config.cloakOpenVpn.map { it.toStoredJson() }).toString())
        store.put(TRANSPORT_POLICY, config.policy.toJson().toString())
        store.put(DIAGNOSTICS_URL, config.diagnosticsUrl)
        store.put(DIAGNOSTICS_TOKEN, config.diagnosticsToken)
        store.put(DIAGNOSTICS_BY_SERVER, JSONObject(config.diagnosticsByServer).toString())
        // Ревизия пишется последней: чтение проверяет её перед использованием сохранённых данных.
        store.put(CONFIG_REVISION, CURRENT_CONFIG_REVISION)
    }

    /**
     * Заменяет строки AllowedIPs во всех сохранённых конфигурациях. Обновлённый
     * AWG-конфиг сначала проверяется парсером.
     */
    fun updateAllowedIPs(allowedIPs: List<String>) {
        val raw = store.get(CONFIG) ?: return
        require(allowedIPs.isNotEmpty())
        val line = "AllowedIPs = ${allowedIPs.joinToString(", ")}"
        val updated = raw.lineSequence()
            .map { existing ->
                if (existing.trimStart().startsWith("AllowedIPs")) line else existing
            }
            .joinToString(separator = "\n")
        // Parsing throws on an invalid result before CONFIG is overwritten.
        Config.parse(updated.byteInputStream())
        store.put(CONFIG, updated)
        // Runs after CONFIG is written, so an empty server list falls back to the already updated
        // CONFIG under id "default". Each server is re-serialized from its parsed Config before
        // the same line replacement.
        val awgServers = loadAwgServers().map { (serverId, config) ->
            val rawServer = config.toAwgQuickString()
                .lineSequence()
                .map { existing -> if (existing.trimStart().startsWith("AllowedIPs")) line else existing }
                .joinToString("\n")
            JSONObject().put("serverId", serverId).put("raw", rawServer)
        }
        store.put(AWG_SERVERS, JSONArray(awgServers).toString())
        // The Reality and Cloak OpenVPN profiles get the new list through their allowedIPs field
        // rather than a text rewrite.
        store.put(REALITY_SERVERS, JSONArray(loadRealityServers().map { it.copy(allowedIPs = allowedIPs).toStoredJson() }).toString())
        store.put(CLOAK_OPENVPN_SERVERS, JSONArray(loadCloakOpenVpnServers().map { it.copy(allowedIPs = allowedIPs).toStoredJson() }).toString())
    }

    private fun parseAwg(raw: String): Config = Config.parse(raw.byteInputStream())

    /**
     * Returns empty on a revision mismatch, a missing key or an unparsable array; entries that the
     * parser maps to null are dropped.
     */
    private fun <T : Any> loadList(name: String, parser: (String) -> T?): List<T> {
        if (store.get(CONFIG_REVISION) != CURRENT_CONFIG_REVISION) return emptyList()
        return store.get(name)?.let { stored ->
            runCatching { JSONArray(stored) }.getOrNull()?.let { array ->
                (0 until array.length()).mapNotNull { parser(array.getString(it)) }
            }
        }.orEmpty()
    }

    private companion object {
        const val CONFIG = "tunnel_config"
        const val AWG_SERVERS = "awg_servers"
        const val REALITY_CONFIG = "reality_config"
        const val REALITY_SERVERS = "reality_servers"
        const val CLOAK_OPENVPN_CONFIG = "cloak_openvpn_config"
        const val CLOAK_OPENVPN_SERVERS = "cloak_openvpn_servers"
        const val TRANSPORT_POLICY = "transport_policy"
        const val DIAGNOSTICS_URL = "diagnostics_url"
        const val DIAGNOSTICS_TOKEN = "diagnostics_token"
        const val DIAGNOSTICS_BY_SERVER = "diagnostics_by_server"
        const val CONFIG_REVISION = "tunnel_config_revision"
        const val LAST_SUCCESSFUL_TRANSPORT = "last_successful_transport"
        /**
         * Changing this value makes profiles, policy and diagnostics settings saved under the old
         * value be ignored until the next save.
         */
        const val CURRENT_CONFIG_REVISION = "2"
    }
}
