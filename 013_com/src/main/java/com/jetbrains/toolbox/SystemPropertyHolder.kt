/*
 * Builds one fixed string when the object is first initialized and returns that same string on
 * every getValue call. The string is decoded text s[1], then the system property named by s[0],
 * then a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyHolder {

    private val s: Array<String> = chunks("", 7).map { decrypt(117, it.toChars()) }.toTypedArray()

    /**
     * This must stay below s, because object fields initialize from top to bottom and s has to be
     * decoded first. The value is built only once, so a later change to the property is not seen.
     * If the property is unset, buildString appends the text null.
     */
    private val value = buildString {
        append(s[1])
        append(System.getProperty(s[0]))
        append(')')
    }

    fun getValue(): String {
        return value
    }

    // Strings are stored as length-prefixed chunks, each one XOR-encoded
    private fun chunks(data: String, firstLength: Int): List<String> {
        val result = mutableListOf<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(data.substring(index, index + length))
            index += length
            if (index >= data.length) {
                return result
            }
            length = data[index].code
            index++
        }
    }

    private fun String.toChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 39
                1 -> 2
                2 -> 106
                3 -> 123
                4 -> 97
                5 -> 106
                else -> 87
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
