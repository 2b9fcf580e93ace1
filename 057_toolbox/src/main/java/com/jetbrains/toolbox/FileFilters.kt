/*
 * Provides a FileFilter singleton that accepts only regular files whose name ends with the first
 * entry of a string table. The table is built once, when the object is initialised. The init block
 * splits a packed string into length-prefixed chunks and runs each chunk through mask and then
 * decode. accept only reads strings[0].
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileFilters : FileFilter {
    private val strings: Array<String>
    override fun accept(f: File): Boolean {
        // isFile rejects directories, even when their name ends with the suffix.
        return f.isFile && f.getName().endsWith(strings[0])
    }

    init {
        // Unpacks the length-prefixed string table
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        val packed = ""
        val length = packed.length
        var chunkLength = 5
        var offset = -1
        while (true) {
            // The first chunk has a fixed length of 5. After each chunk, the character at offset
            // holds the length of the next chunk, and this increment steps past that length
            // character.
            offset++
            decoded[index++] = decode(64, mask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = packed[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        // Only one-character chunks get the extra XOR with 0x33. Longer chunks pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The key repeats every seven positions and is XORed with the seed. For example,
            // position 9 gives 9 % 7 = 2, so the key is 65, and with seed 64 the mask is 64 xor 65
            // = 1.
            val key = when (i % 7) {
                0 -> 60
                1 -> 1
                2 -> 65
                3 -> 27
                4 -> 47
                5 -> 23
                else -> 51
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        // intern returns the pooled canonical instance of the decoded text.
        return String(chars).intern()
    }
}
