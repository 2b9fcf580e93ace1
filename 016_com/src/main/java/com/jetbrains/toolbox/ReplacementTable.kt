/*
 * Holds a fixed map of seven string pairs built from fourteen strings decoded once when the object
 * loads. Decoding reads length-prefixed chunks from two segments, the first under key 99 and the
 * second under key 50. Each character is XORed with the key combined with a mask chosen by its
 * position modulo 7.
 */
package com.jetbrains.toolbox

object ReplacementTable {
    // Strings are kept encoded and decoded once when the class loads.
    private val strings: Array<String> = decodeStrings()

    /**
     * Each of the fourteen decoded strings is used exactly once, so no key repeats, and mapOf
     * keeps this pair order. The strings field must stay above this one because object properties
     * initialise from top to bottom.
     */
    val mapping: Map<String, String> = mapOf(
        strings[0] to strings[7],
        strings[11] to strings[4],
        strings[2] to strings[12],
        strings[8] to strings[3],
        strings[5] to strings[13],
        strings[6] to strings[9],
        strings[1] to strings[10],
    )

    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(14)
        var count = 0
        var encoded = ""
        var key = 99
        var chunkLength = '\u0003'.code
        var lastSegment = false
        var index = 0
        while (true) {
            decoded[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < encoded.length) {
                chunkLength = encoded[index].code
                index++
            } else if (lastSegment) {
                break
            } else {
                // The second segment is decoded with its own key.
                encoded = ""
                chunkLength = '\u0004'.code
                // Under this key, position 0 uses 50 xor 87 = 101.
                key = 50
                index = 0
                lastSegment = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // One-character chunks are XORed with 0x31 first.
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 87
                1 -> 16
                2 -> 91
                3 -> 78
                4 -> 63
                5 -> 58
                else -> 49
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
