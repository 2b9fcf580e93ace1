/*
 * Exposes one text value, computed once when the object is first used. It joins a decoded prefix,
 * the JVM system property named by a second decoded string, and a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyText {
    /**
     * This must stay above text, because object properties are initialized in declaration order
     * and buildText reads this array.
     */
    private val strings: Array<String> = decodeStrings()

    val text: String = buildText()

    private fun buildText(): String {
        // If the property is unset, getProperty returns null and Kotlin's string concatenation
        // inserts the word null.
        return strings[0] + System.getProperty(strings[1]) + ')'
    }

    // The string table is kept scrambled and decoded once when the object is initialized.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = "".length
        var chunkLength = 19
        var offset = -1
        // This is a single pass with key 23: the first chunk is 19 characters, and each later
        // length is the character after the previous chunk.
        while (true) {
            offset++
            decoded[count++] = decodeChars(23, prepareChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = data[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 83
                1 -> 98
                2 -> 44
                3 -> 52
                4 -> 30
                5 -> 50
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
