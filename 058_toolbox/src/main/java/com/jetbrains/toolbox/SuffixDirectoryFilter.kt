/*
 * SuffixDirectoryFilter is a FilenameFilter singleton that accepts an entry only if
 * name.b(lookupStrings[2]) holds and the entry itself is a directory. Its string table is decoded
 * once, when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixDirectoryFilter : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean {
        // Unlike PrefixEntryFilter, this builds File(dir, name), so the directory test applies to
        // the named entry.
        return name.b(com.jetbrains.toolbox.SuffixDirectoryFilter.lookupStrings[2]) && File(dir, name).isDirectory
    }
    private val lookupStrings = unpack("", 4, 3, 94)

    // Each chunk is preceded by a char holding its length; the first length is given separately.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstLength: Int, count: Int, seed: Int): Array<String> {
        // The table gets three slots, and accept reads the last one, index 2.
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
        // Single-char chunks are first XORed with 9.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        // Example: seed 94 at index 1 uses key 95, so the mask is 94 xor 95 = 1 and only the
        // lowest bit of that char flips.
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 15
                1 -> 95
                2 -> 54
                3 -> 93
                4 -> 32
                5 -> 27
                else -> 9
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
