/*
 * Builds one user-agent string the first time the object is used: a decoded prefix, the value of a
 * JVM system property whose name is also decoded, and a closing parenthesis. Every call to
 * getUserAgent returns that same string.
 */
package com.jetbrains.toolbox

object UserAgent {
    /**
     * This must stay above value, because object properties initialize from top to bottom and
     * value reads this table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * If the property is absent, getProperty returns null and Kotlin string concatenation inserts
     * the text "null".
     */
    private val value: String = strings[0] + System.getProperty(strings[1]) + ')'

    fun getUserAgent(): String = value

    // Decodes the string table from a run of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
        // Two slots, filled in a single pass with key 91 and a first chunk of 19 characters.
        val resultStrings = Array<String>(2) { "" }
        var count = 0
        val source = ""
        val length = source.length
        var chunkLength = 19
        var offset = -1
        while (true) {
            offset++
            resultStrings[count++] = decodeChunk(91, prepareChunk(source.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // With only one pass, decoding ends as soon as the offset reaches the end of the
            // source.
            if (offset >= length) {
                break
            }
            chunkLength = source[offset].code
        }
        return resultStrings
    }

    private fun prepareChunk(value: String): CharArray {
        val chars = value.toCharArray()
        // Only single-character chunks get this extra XOR with 0x6f.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6f).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 0x7c
                1 -> 0x37
                2 -> 0x2b
                3 -> 0x7c
                4 -> 0x10
                5 -> 0x3d
                else -> 0x6f
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
