/*
 * Produces three string constants when the object loads, by running packed character data through
 * a position-dependent XOR transform. The init block fills a six-slot array from two segments. The
 * second segment continues at the index the first one returned. Three of the slots are then copied
 * into the public properties.
 */
package com.jetbrains.toolbox

object ConfigKeys {
    @JvmStatic
    val firstKey: String
    @JvmStatic
    val secondKey: String
    @JvmStatic
    val thirdKey: String

    // Strings are kept encoded and decoded when the class is loaded
    init {
        val decoded = Array(6) { "" }
        val count = decodeSegment("", 14, 3, decoded, 0)
        decodeSegment("", 12, 34, decoded, count)
        firstKey = decoded[2]
        secondKey = decoded[0]
        thirdKey = decoded[1]
    }

    // Each entry is preceded by a char holding its length; the first length is given
    private fun decodeSegment(data: String, firstLength: Int, seed: Int, out: Array<String>, start: Int): Int {
        var count = start
        var pos = -1
        var length = firstLength
        while (true) {
            // pos starts at -1, so the first increment lands on 0; later increments step past the
            // length char.
            pos++
            out[count++] = decode(seed, prepare(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return count
            }
            length = data[pos].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Entries of one char get an extra XOR with 0x15 before the shared transform.
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 104
                1 -> 101
                2 -> 118
                3 -> 68
                4 -> 99
                5 -> 43
                else -> 21
            }
            // The mask is seed XOR a key that cycles every 7 positions. For example, index 8 gives
            // 8 % 7 = 1, so the key is 101; with seed 14 the mask is 14 xor 101 = 107.
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        // Interning makes equal decoded strings share one pooled instance.
        return String(chars).intern()
    }
}
