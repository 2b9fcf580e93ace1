/*
 * Computes a one-line description once, on first use of the object, by decoding two strings and
 * appending the value of the system property named by the second string to the first, followed by
 * a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemInfo {
    val description: String

    init {
        val strings = ArrayList<String>(2)
        // Splits the encoded data into chunks; every chunk after the first is preceded by a char holding its length.
        val data = ""
        var chunkLength = 0x13
        var index = 0
        while (true) {
            // Key 127 equals the mask for positions 0 mod 7, so those chars are XORed with 127 xor
            // 127 = 0 and pass through unchanged.
            strings += decode(127, data.substring(index, index + chunkLength))
            index += chunkLength
            if (index >= data.length) break
            chunkLength = data[index].code
            index++
        }
        description = "${strings[0]}${System.getProperty(strings[1])})"
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 127
                1 -> 75
                2 -> 110
                3 -> 26
                4 -> 83
                5 -> 66
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
