/*
 * Cleans a string by trimming leading and trailing whitespace and then deleting every occurrence
 * of the first decoded string. The decoded strings are built once, when the object initializes, by
 * splitting an encoded text into length-prefixed chunks and XORing each char with a
 * position-dependent mask.
 */
package com.jetbrains.toolbox

/**
 * Trims a string and removes a fixed substring from it.
 */
internal object StringTrimmer : (String) -> String {

    override fun invoke(p1: String): String {
        // replace runs after trim, so whitespace uncovered by a removal stays. Matches are removed
        // left to right without overlapping.
        return p1.trim()
            .replace(strings[0], "")
            .replace("", "")
    }

    private val strings: Array<String> = decodeStrings("", 2, 108, 2)

    /** Decodes the length-prefixed chunks of [encoded]; the first chunk is [firstLength] chars long. */
    private fun decodeStrings(encoded: String, firstLength: Int, key: Int, count: Int): Array<String> {
        val result = arrayOfNulls<String>(count)
        var slot = 0
        var chunkLength = firstLength
        var index = 0
        while (true) {
            result[slot++] = decrypt(key, prepareChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= encoded.length) break
            chunkLength = encoded[index].code
            index++
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 82
                1 -> 65
                2 -> 95
                3 -> 87
                4 -> 72
                5 -> 64
                else -> 9
            }
            // With key 108, position 0 is XORed with 108 xor 82 = 62. A one-char chunk has already
            // been XORed with 9 in prepareChars.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
