/*
 * Cleans a string by trimming surrounding whitespace and then deleting every occurrence of a
 * decoded text. The text comes from a table built once on first use, where each chunk's length is
 * read from the data and each char is XORed with a mask that depends on its position.
 */
package com.jetbrains.toolbox

object StringSanitizer : (String) -> String {
    // Each encoded chunk is preceded by its length; the first length is fixed.
    private val decodedStrings: Array<String> = run {
        val encoded = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var chunkLength = 2
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeString(119, toCharArrayDecoded(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) break
            chunkLength = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun invoke(s: String): String {
        return s
            .trim()
            .replace(decodedStrings[0], "")
            .replace("", "")
    }

    private fun toCharArrayDecoded(s: String): CharArray {
        val cs = s.toCharArray()
        // A chunk of a single char gets an extra XOR with 0x76 before the positional mask is
        // applied.
        if (cs.size < 2) cs[0] = (cs[0].code xor 0x76).toChar()
        return cs
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val j =
                key xor when (i % 7) {
                    0 -> 1
                    1 -> 30
                    2 -> 30
                    3 -> 109
                    4 -> 26
                    5 -> 1
                    else -> 118
                }
            chars[i] = (chars[i].code xor j).toChar()
        }
        return String(chars).intern()
    }
}
