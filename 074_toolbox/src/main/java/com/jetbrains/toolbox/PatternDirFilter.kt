/*
 * Accepts a file only if it is a directory whose whole name matches a regex built from the given
 * pattern after a substitution from its string table. The regex is compiled again on every accept
 * call. The companion builds its table once by XOR-decoding segment slices in order.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PatternDirFilter(private val pattern: String) : FileFilter {
    override fun accept(dir: File): Boolean {
        // matches needs the entire name to fit the regex, not just part of it.
        return dir.isDirectory && dir.name.matches(Regex(pattern.replace("", STRINGS[1])))
    }

    private companion object {
        /**
         * Three slots from one segment with key 83 and a first entry 9 chars long.
         */
        private val STRINGS: Array<String> = decodeTable(3, Triple("", 9, 83))

        // Each segment holds its data, the length of its first entry and its key;
        // every later entry is preceded by a char giving its length.
        private fun decodeTable(size: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = data.substring(pos, pos + length).toXorChars().decryptString(key)
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                if (size < 2) {
                    // The extra XOR with 0x6e affects only entries of one char.
                    this[0] = (this[0].code xor 0x6e).toChar()
                }
            }

        private fun CharArray.decryptString(i: Int): String {
            for (ci in indices) {
                val c = this[ci]
                // For example, position 3 gives 3 % 7 = 3, so that char is XORed with 83 xor 124.
                val key = when (ci % 7) {
                    0 -> 19
                    1 -> 114
                    2 -> 84
                    3 -> 124
                    4 -> 77
                    5 -> 64
                    else -> 110
                }
                this[ci] = (c.code xor (i xor key)).toChar()
            }
            return String(this).intern()
        }
    }
}
