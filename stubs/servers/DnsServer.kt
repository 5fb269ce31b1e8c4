// Stands in for the DNS resolver the app's probes ask (UDP 127.0.0.1:53): it answers A queries
// for the names in stubs/servers/hosts with the addresses listed there, NXDOMAIN for others.
package stubs.servers

import java.io.ByteArrayOutputStream
import java.net.InetAddress

class DnsServer : UdpStandIn(StandInServers.DNS_PORT) {
    /** The names of the hosts file with their IPv4 addresses, read afresh so edits take effect. */
    fun hosts(): Map<String, InetAddress> = StandInServers.file("hosts").readLines()
        .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
        .filter { it.size > 1 }
        .flatMap { fields ->
            val address = if (!fields[0].matches(IPV4)) null else runCatching { InetAddress.getByName(fields[0]) }.getOrNull()
            if (address == null) emptyList() else fields.drop(1).map { it.lowercase().trimEnd('.') to address }
        }.toMap()

    /** The response to [query], or null for a packet that is not a well-formed query of one question. */
    override fun answer(query: ByteArray): ByteArray? {
        if (query.size < 17 || query[2].toInt() and 0x80 != 0 || u16(query, 4) != 1) return null
        val labels = ArrayList<String>()
        var at = 12
        while (true) {
            val length = query[at++].toInt() and 255
            if (length == 0) break
            if (length > 63 || at + length > query.size) return null
            labels += String(query, at, length, Charsets.ISO_8859_1)
            at += length
            if (at >= query.size) return null
        }
        if (at + 4 > query.size || at - 12 > 255) return null
        val type = u16(query, at)
        val recordClass = u16(query, at + 2)
        val question = query.copyOfRange(12, at + 4)
        val opcode = query[2].toInt() shr 3 and 15
        val address = hosts()[labels.joinToString(".").lowercase()]
        val rcode = when {
            opcode != 0 -> 4 // not implemented
            address == null -> 3 // NXDOMAIN
            else -> 0
        }
        val answers = if (rcode == 0 && type == 1 && recordClass == 1) 1 else 0
        return ByteArrayOutputStream().apply {
            write(query, 0, 2)
            write(0x80 or (opcode shl 3) or (query[2].toInt() and 1)) // QR, opcode, RD as asked
            write(0x80 or rcode) // RA
            write(byteArrayOf(0, 1, 0, answers.toByte(), 0, 0, 0, 0))
            write(question)
            if (answers == 1) {
                // Name: a pointer to the question's name at offset 12; type A, class IN, TTL 60.
                write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
                write(address!!.address)
            }
        }.toByteArray()
    }

    private fun u16(packet: ByteArray, offset: Int) =
        (packet[offset].toInt() and 255 shl 8) or (packet[offset + 1].toInt() and 255)

    private val IPV4 = Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
}
