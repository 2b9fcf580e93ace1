/*
 * Builds a three-entry string table once, on first use, and EncryptedPreferences joins entries of
 * it into its default preferences path. The table comes from one block of length-prefixed
 * segments. Each segment is decoded with the same per-character XOR scheme as
 * EncryptedPreferences, but with its own mask values, its own single-character XOR and key 83.
 */
package com.jetbrains.toolbox

internal object PathNameParts {

    val strings = decodeStrings()

    // Decodes the string table from a length-prefixed block
    private fun decodeStrings(): Array<String> {
        var index = 0
        val strings = Array(3) { "" }
        val encrypted = "" as String

        var end = encrypted.length
        var mid = 2
        var i = -1
        // The first segment is two characters long. After each segment, the next character holds
        // the following length and ++i steps past it. The loop returns as soon as i reaches the
        // end of the block.
        do {
            val first = ++i
            val next = 83.let {
                val decoded = decodeString(it, charsOf(encrypted.substring(first, first + mid)))
                strings[index++] = decoded
                i += mid
                if (i >= end) {
                    return strings
                }
                encrypted.get(i).code
            }
            mid = next

        } while (true)
    }

    private fun charsOf(str: String) = str.toCharArray().apply {
        if (size < 2) {
            this[0] = (this[0].code xor 0x29).toChar()
        }
    }

    private fun decodeString(startVal: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val char = chars[i]
            val p2 = when (i % 7) {
                0 -> 43
                1 -> 66
                2 -> 97
                3 -> 63
                4 -> 82
                5 -> 107
                else -> 41
            }
            chars[i] = (char.code xor (startVal xor p2)).toChar()
        }
        return String(chars).intern()
    }
}
