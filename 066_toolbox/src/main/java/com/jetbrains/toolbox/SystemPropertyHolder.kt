/*
 * Builds one string when the object is first used. It decodes two stored strings, reads the JVM
 * system property named by the second one, and joins the first string, that property's value and a
 * closing parenthesis. Decoding XORs each char with the key combined with a mask that repeats
 * every seven positions.
 */
package com.jetbrains.toolbox

internal object SystemPropertyHolder {
    val propertyValue: String

    init {
        val strings = arrayOfNulls<String>(2)
        unpack("", 19, 91, strings)
        // If the property is unset, getProperty returns null and the template inserts the text
        // null.
        propertyValue = "${strings[0]}${System.getProperty(strings[1])})"
    }

    // Each run is a length char followed by that many encoded chars; the first run's length is passed in.
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>) {
        var index = 0
        var length = firstLength
        var position = 0
        while (true) {
            out[index++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) {
                return
            }
            // The char's code gives the next run's length, so one run holds at most 65535 chars.
            length = packed[position].code
            position++
        }
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A one-char run gets an extra XOR with 124 before the positional mask is applied.
            chars[0] = (chars[0].code xor 124).toChar()
        }

        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        val length = chars.size
        for (i in 0..<length) {
            val char = chars[i]
            // The mask cycles with period seven, so index 7 uses the same mask as index 0.
            val mask = when (i % 7) {
                0 -> 68
                1 -> 79
                2 -> 57
                3 -> 88
                4 -> 8
                5 -> 99
                else -> 124
            }

            chars[i] = (char.code xor (key xor mask)).toChar()
        }

        return String(chars).intern()
    }
}
