/*
 * Builds ItemSorter instances from an fR config. create looks up one entry using a key from a
 * two-slot string table, which is decoded when the object initialises. It passes that entry
 * through asObjectOrNew and uses the result as the sorter's client.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object ItemSorterFactory {

    private val strings: Array<String> = decodeStrings()

    fun create(config: fR): ItemSorter {
        return ItemSorter(asObjectOrNew(config.a(strings[1])))
    }

    // Segments are length-prefixed: the first length is given, each later one is the char after a segment
    private fun decodeStrings(): Array<String> {
        val encoded = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var length = 8
        var pos = -1
        // The loop ends once pos reaches the end of the encoded text, so how many slots get filled
        // depends on that text.
        while (true) {
            pos++
            result[count++] = decode(65, unmask(encoded.substring(pos, pos + length)))
            pos += length
            if (pos >= encoded.length) {
                break
            }
            length = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only one-char segments are XORed with 0x43; longer ones pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
        }
        return chars
    }

    /**
     * Same per-char XOR as the comparator's, called here with key 65 and its own seven-entry salt
     * cycle.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 75
                1 -> 26
                2 -> 82
                3 -> 85
                4 -> 40
                5 -> 115
                else -> 67
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
