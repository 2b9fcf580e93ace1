/*
 * Accepts listing names that begin with the second entry of a string table decoded once in the
 * companion object, provided the dir argument exists as a file or a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class EntryPrefixFilter : FilenameFilter {

    override fun accept(dir: File, name: String): Boolean {
        return name.startsWith(encodedStrings[1]) && (dir.isFile || dir.isDirectory)
    }

    companion object {
        /**
         * The filter holds no per-instance state, so this one object can serve every caller.
         */
        val instance = EntryPrefixFilter()

        // Length-prefixed, XOR-encoded entries
        private val encodedStrings: Array<String> = Array(3) { "" }.also { table ->
            val packed = ""
            var count = 0
            var length = 4
            // The first entry's length is the fixed 4 set above. Every later entry's length is
            // read from the char just before it.
            var index = -1
            while (true) {
                index++
                table[count++] = xorDecode(0x7e, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
        }

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                // The mask cycles with period seven, keyed on the char's index within its own
                // entry.
                val xk = when (i % 7) {
                    0 -> 70
                    1 -> 73
                    2 -> 75
                    3 -> 86
                    4 -> 108
                    5 -> 16
                    else -> 124
                }
                // Each char is XORed with the file-wide key combined with the positional mask.
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            // Only single-char entries get this extra XOR.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x7c).toChar()
            return chars
        }
    }
}
