/*
 * PrefixEntryFilter is a FilenameFilter singleton that accepts a name when
 * name.b(lookupStrings[0]) is true and dir exists as a file or directory. Its three-entry string
 * table is decoded when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object PrefixEntryFilter : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean {
        // The existence check is made on dir, the folder being listed, so for a given listing it
        // is the same for every name.
        return name.b(com.jetbrains.toolbox.PrefixEntryFilter.lookupStrings[0]) && (dir.isFile || dir.isDirectory)
    }
    private val lookupStrings = unpack("", 4, 3, 37)

    // Each chunk is preceded by a char holding its length; the first length is given separately.
    @Suppress("UNCHECKED_CAST")
    private fun unpack(packed: String, firstLength: Int, count: Int, seed: Int): Array<String> {
        // The table gets three slots, and only index 0 is read by accept.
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
        // Single-char chunks are first XORed with 0x29.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x29).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        // Example: seed 37 at index 3 uses key 21, giving a mask of 37 xor 21 = 48. Index 10
        // repeats that key, since 10 % 7 = 3.
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 97
                1 -> 91
                2 -> 59
                3 -> 21
                4 -> 87
                5 -> 66
                else -> 41
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
