/*
 * Builds a one-line description by joining a decoded prefix, the value of a system property whose
 * name is also decoded, and a closing parenthesis. The string table is decoded once, when the
 * object is first used.
 */
package com.jetbrains.toolbox

object SystemPropertyText {
    val description: String = run {
        val strings = decodeStrings()
        // If the property is unset, getProperty returns null and Kotlin string concatenation
        // inserts the text null.
        strings[1] + System.getProperty(strings[0]) + ')'
    }

    // Decodes the obfuscated string table.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(2)
        var index = 0
        val packed = ""
        val length = packed.length
        var chunkLength = 7
        var offset = -1
        // There is only one segment here: the loop ends as soon as offset runs past the packed
        // text, and otherwise the next character gives the next chunk length.
        while (true) {
            offset++
            table[index++] = decode(52, unmask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = packed[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 70
                1 -> 1
                2 -> 103
                3 -> 11
                4 -> 12
                5 -> 70
                else -> 127
            }
            // With key 52, index 0 uses mask 70, so the char is XORed with 114.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
