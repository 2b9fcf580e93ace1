/*
 * FileTypeFilter is a FileFilter singleton that accepts regular files for which vg.f(file) equals
 * the first entry of its string table. The table is decoded once, when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.h.vg

object FileTypeFilter : FileFilter {
    override fun accept(file: File): Boolean {
        // Because isFile is tested first, vg.f is never called for directories or for paths that
        // don't exist.
        return file.isFile && vg.f(file) == com.jetbrains.toolbox.FileTypeFilter.lookupStrings[0]
    }
    private val lookupStrings = unpack("", 3, 2, 32)

    // Each chunk is preceded by a char holding its length; the first length is given separately.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstLength: Int, count: Int, seed: Int): Array<String> {
        // The table gets two slots. The returned array is the one filled in place.
        val strings = arrayOfNulls<String>(count)
        var index = 0
        var length = firstLength
        var position = 0
        while (true) {
            strings[index++] = decode(seed, unmask(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) break
            length = packed[position].code
            position++
        }
        return strings as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Single-char chunks are first XORed with 0xd.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xd).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        // Example: seed 32 at index 7 gives 7 % 7 = 0, so key 79 and a mask of 32 xor 79 = 111.
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 79
                1 -> 20
                2 -> 40
                3 -> 49
                4 -> 36
                5 -> 33
                else -> 13
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
