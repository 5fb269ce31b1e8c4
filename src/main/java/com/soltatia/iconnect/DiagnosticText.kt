/*
 * Cuts a string to at most a given number of UTF-8 bytes without splitting a code point.
 */
package com.soltatia.iconnect

object DiagnosticText {
    fun utf8Prefix(value: String, maximumBytes: Int): String {
        require(maximumBytes >= 0)
        var used = 0
        var index = 0
        while (index < value.length) {
            // A surrogate pair counts as one code point. An emoji takes 4 bytes, so with a limit
            // of 3 it is dropped whole.
            val next = index + Character.charCount(value.codePointAt(index))
            val bytes = value.substring(index, next).toByteArray(Charsets.UTF_8).size
            if (used + bytes > maximumBytes) break
            used += bytes
            index = next
        }
        return value.substring(0, index)
    }
}
