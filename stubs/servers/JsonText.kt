// Stands in for a JSON library on the stand-in servers' side: org.json is only a stub on the
// plain JVM, so the servers read and write the little JSON they need with this.
package stubs.servers

/**
 * JSON text to and from plain values: objects become LinkedHashMap<String, Any?>, arrays
 * List<Any?>, numbers Long or Double, plus String, Boolean and null.
 */
object JsonText {
    /** Parses [text] as one JSON value; throws IllegalArgumentException on malformed input. */
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        skipSpace()
        require(at == text.length) { "trailing text at $at" }
        value
    }

    /** The object [text] holds, or null when it is not JSON or not an object. */
    @Suppress("UNCHECKED_CAST")
    fun objectOrNull(text: String): Map<String, Any?>? =
        runCatching { parse(text) }.getOrNull() as? Map<String, Any?>

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> out.append(value.toDouble().also { require(it.isFinite()) })
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(key.toString(), out); out.append(':'); write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item -> if (index > 0) out.append(','); write(item, out) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("not JSON: ${value::class}")
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when {
            c == '"' || c == '\\' -> out.append('\\').append(c)
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun skipSpace() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun value(): Any? {
            skipSpace()
            require(at < text.length) { "unexpected end" }
            return when (text[at]) {
                '{' -> members()
                '[' -> elements()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun expect(c: Char) {
            skipSpace()
            require(at < text.length && text[at] == c) { "expected '$c' at $at" }
            at++
        }

        /** True, past the closing [c], when the container ends here. */
        private fun closes(c: Char): Boolean {
            skipSpace()
            return (at < text.length && text[at] == c).also { if (it) at++ }
        }

        private fun members(): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            expect('{')
            if (closes('}')) return result
            do {
                skipSpace()
                require(at < text.length && text[at] == '"') { "expected a key at $at" }
                val key = string()
                expect(':')
                result[key] = value()
            } while (!closes('}').also { if (!it) expect(',') })
            return result
        }

        private fun elements(): List<Any?> {
            val result = ArrayList<Any?>()
            expect('[')
            if (closes(']')) return result
            do result += value() while (!closes(']').also { if (!it) expect(',') })
            return result
        }

        private fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                require(at < text.length) { "unterminated string" }
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> throw IllegalArgumentException("control character in string at $at")
                    c != '\\' -> out.append(c)
                    else -> {
                        require(at < text.length) { "unterminated escape" }
                        when (val e = text[at++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                            'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                            'u' -> {
                                val hex = text.substring(at, minOf(at + 4, text.length))
                                require(hex.length == 4 && hex.all { it in HEX }) { "bad \\u escape at $at" }
                                out.append(hex.toInt(16).toChar()); at += 4
                            }
                            else -> throw IllegalArgumentException("bad escape \\$e")
                        }
                    }
                }
            }
        }

        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "unexpected text at $at" }
            at += word.length
            return value
        }

        private fun number(): Number {
            val match = NUMBER.matchAt(text, at) ?: throw IllegalArgumentException("unexpected text at $at")
            at += match.value.length
            return match.value.toLongOrNull() ?: match.value.toDouble()
        }
    }

    private const val HEX = "0123456789abcdefABCDEF"
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
