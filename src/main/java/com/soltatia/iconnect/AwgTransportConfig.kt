/*
 * Pairs a server id with raw transport configuration text, kept unparsed.
 */
package com.soltatia.iconnect

data class AwgTransportConfig(val serverId: String, val raw: String)
