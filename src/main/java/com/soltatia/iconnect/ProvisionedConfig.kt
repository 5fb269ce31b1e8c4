/*
 * Groups the transport configuration lists, the policy and the diagnostics settings; the
 * per-server diagnostics map defaults to empty.
 */
package com.soltatia.iconnect

data class ProvisionedConfig(
    val awg: List<AwgTransportConfig>,
    val reality: List<RealityTransportConfig>,
    val cloakOpenVpn: List<CloakOpenVpnTransportConfig>,
    val policy: TransportPolicy,
    val diagnosticsUrl: String,
    val diagnosticsToken: String,
    val diagnosticsByServer: Map<String, String> = emptyMap(),
)
