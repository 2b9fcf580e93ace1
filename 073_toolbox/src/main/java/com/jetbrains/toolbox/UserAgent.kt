/*
 * Builds one user-agent string on first use of the object from two table entries: the first entry
 * becomes the prefix, and the second names a system property whose value is placed before a
 * closing parenthesis.
 */
package com.jetbrains.toolbox

object UserAgent {
    val userAgent: String

    init {
        val decoded = Array<String>(2, init = { "" })
        var index = 0
        val data = ""
        val length = data.length
        var chunkLength = 19
        var pos = -1
        // Unpacks the length-prefixed chunks of the string table.
        while (true) {
            pos++
            val chunk = data.substring(pos, pos + chunkLength)
            decoded[index++] = decodeString(13, when (chunk.length >= 2) {
                true -> chunk.toCharArray()
                else -> chunk.toCharArray().also { it[0] = (it[0].code xor 0x5c).toChar() }
            })
            pos += chunkLength
            // This table has one block, so the loop stops as soon as that block is read.
            if (pos >= length) break
            chunkLength = data[pos].code
        }
        // If the property is unset, System.getProperty returns null, and Kotlin string
        // concatenation inserts the text null.
        userAgent = decoded[0] + System.getProperty(decoded[1]) + ')'
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        val length = chars.size
        var pos = 0
        while (pos < length) {
            val ch = chars[pos]
            val mask: Int
            when (pos % 7) {
                0 -> mask = 13
                1 -> mask = 80
                2 -> mask = 103
                3 -> mask = 114
                4 -> mask = 108
                5 -> mask = 122
                else -> mask = 92
            }
            chars[pos] = (ch.code xor (key xor mask)).toChar()
            pos++
        }
        return String(chars).intern()
    }
}
