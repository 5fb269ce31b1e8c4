/*
 * Builds a single-question DNS query for a host's IPv4 addresses and parses the matching reply. A
 * caller keeps the bytes from query, sends them, and passes both them and the received packet to
 * addresses. addresses checks the reply against the query before reading its answer records.
 */
package com.soltatia.iconnect

import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom

internal object ProbeDns {
    fun query(host: String): ByteArray {
        // A trailing dot is dropped, so an empty host or an empty inner label such as in a..b
        // fails the check below.
        val labels = host.trimEnd('.').split('.')
        require(labels.all { label ->
            label.length in 1..63 && label.all { c ->
                c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' }
        })
        // In wire form each label is prefixed by its length and the name ends with a zero byte, so
        // a.b becomes 1,'a',1,'b',0 (five bytes).
        val name = labels.flatMap { label ->
            listOf(label.length.toByte()) + label.toByteArray(Charsets.US_ASCII).toList()
        } + 0.toByte()
        // The encoded name, length bytes included, may not exceed 255 bytes.
        require(name.size <= 255)
        val id = ByteArray(2).also { SecureRandom().nextBytes(it) }
        // Header: random id, RD set, one question; question: name, type A, class IN.
        return id + byteArrayOf(1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + name.toByteArray() + byteArrayOf(0, 1, 0, 1)
    }

    private fun u16(packet: ByteArray, offset: Int): Int {
        if (offset < 0 || offset + 2 > packet.size) throw IOException("Обрезанный DNS-ответ")
        return ((packet[offset].toInt() and 255) shl 8) or
            (packet[offset + 1].toInt() and 255)
    }

    fun addresses(query: ByteArray, response: ByteArray): List<InetAddress> {
        // 17 bytes is the smallest possible query: a 12-byte header, a terminating name byte and
        // four type and class bytes. The reply must echo the whole query.
        if (query.size < 17 || response.size < query.size) throw IOException("Некорректный DNS-ответ")
        val flags = u16(response, 2)
        // Must be a response (QR) with standard opcode, not truncated, and RCODE 0.
        if (!response.copyOfRange(0, 2).contentEquals(query.copyOfRange(0, 2)) ||
            flags shr 8 and 0xfa != 0x80 || flags and 0x0f != 0 || u16(response, 4) != 1 ||
            !response.copyOfRange(12, query.size).contentEquals(query.copyOfRange(12, query.size))
        ) throw IOException("Некорректный DNS-ответ")
        val answers = u16(response, 6)
        if (answers !in 1..128) throw IOException("DNS не вернул адресов")
        // Answers start right after the echoed question, which was checked above to match the
        // query byte for byte.
        var offset = query.size
        val result = mutableListOf<InetAddress>()
        repeat(answers) {
            var labels = 0
            while (true) {
                // Counting labels bounds this loop even on a malformed packet.
                if (offset >= response.size || ++labels > 255) {
                    throw IOException("Некорректное DNS-имя")
                }
                val length = response[offset++].toInt() and 255
                when {
                    length == 0 -> break
                    length and 192 == 192 -> {
                        if (offset >= response.size) throw IOException("Некорректный DNS pointer")
                        // A compression pointer holds a 14-bit offset. It is only range-checked,
                        // not followed, and it ends the name after its two bytes.
                        val target = (length and 63 shl 8) or (response[offset++].toInt() and 255)
                        if (target >= response.size) throw IOException("Некорректный DNS pointer")
                        break
                    }
                    length > 63 || offset + length > response.size ->
                        throw IOException("Некорректное DNS-имя")
                    else -> offset += length
                }
            }
            val type = u16(response, offset)
            val recordClass = u16(response, offset + 2)
            // RDLENGTH sits after the type, the class and the four-byte TTL, ten bytes past the
            // name in all.
            val dataLength = u16(response, offset + 8)
            offset += 10
            if (dataLength > response.size - offset) throw IOException("Обрезанный DNS-ответ")
            // Only IN-class A records with a four-byte address are kept; other records, such as
            // aliases, are skipped.
            if (type == 1 && recordClass == 1 && dataLength == 4) {
                result += InetAddress.getByAddress(response.copyOfRange(offset, offset + dataLength))
            }
            offset += dataLength
        }
        // A reply whose answers hold no usable A record counts as a failure.
        if (result.isEmpty()) throw IOException("")
        return result.distinct()
    }
}
