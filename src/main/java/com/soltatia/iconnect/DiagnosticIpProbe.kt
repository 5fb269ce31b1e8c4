/*
 * Parses a literal IPv4 or IPv6 address and accepts it only if it is publicly routable; every
 * failed check throws IllegalArgumentException.
 */
package com.soltatia.iconnect

import java.net.InetAddress

object DiagnosticIpProbe {
    fun parse(value: String): InetAddress {
        require(value.length in 3..45 && value.matches(Regex("[0-9a-fA-F:.]+")))
        // Without a colon, only a dotted quad passes, so a name such as cafe.be never reaches
        // getByName.
        require(value.contains(':') || value.matches(Regex("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")))
        val address = InetAddress.getByName(value)
        require(!address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress)
        // Bytes are masked to 0..255. For 2001:db8::1 the first byte is 0x20, which is 32, so it
        // passes the 32..63 check.
        val octets = address.address.map { it.toInt() and 0xFF }
        if (octets.size == 4) {
            // Reject 0/8, 224/3 and above, carrier-grade NAT 100.64/10 and benchmarking 198.18/15.
            require(octets[0] != 0 && octets[0] < 224)
            require(!(octets[0] == 100 && octets[1] in 64..127))
            require(!(octets[0] == 198 && octets[1] in 18..19))
        } else {
            // IPv6: only global unicast 2000::/3.
            require(octets[0] in 32..63)
        }
        return address
    }
}
