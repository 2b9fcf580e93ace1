/*
 * Locates a file named by a single decoded table entry under the canonical path of an item's
 * channel info.
 */
package com.jetbrains.toolbox

import java.io.File

object SpecLocator {
    /**
     * The table holds two slots, but locate reads only index 1.
     */
    private val strings: Array<String> = arrayOfNulls<String>(2).let { table ->
        unpack(table, 0, "", 4, 10)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    fun locate(item: AnalysisResult): File {
        return File(item.channelInfo.canonicalPath, strings[1])
    }

    // Splits a length-prefixed blob into entries, decodes each into the table and returns the next free index.
    private fun unpack(table: Array<String?>, offset: Int, blob: String, firstLength: Int, seed: Int): Int {
        // Works like Serializer.unpack: lengths after the first are read from the character
        // preceding each entry, and the return value is one past the last written index.
        var count = offset
        var length = firstLength
        var start = 0
        while (true) {
            table[count++] = decode(seed, blob.substring(start, start + length))
            start += length
            if (start >= blob.length) {
                return count
            }
            length = blob[start].code
            start++
        }
    }

    private fun decode(seed: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x17).toChar()
        }
        for (i in chars.indices) {
            // Same scheme as Serializer.decode, with its own seven keys and single-character XOR
            // value; e.g. index 9 uses key 59 since 9 mod 7 is 2.
            val key = when (i % 7) {
                0 -> 20
                1 -> 39
                2 -> 59
                3 -> 81
                4 -> 2
                5 -> 18
                else -> 23
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
