/*
 * Filters a directory listing down to subdirectories whose names start with the second entry of a
 * string table. The table is decoded once, when the companion object initializes, by cutting a
 * packed string into length-prefixed chunks and unmasking each one with XOR. accept then only
 * compares names against that cached entry.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class DirectoryPrefixFilter : FilenameFilter {

    override fun accept(dir: File, name: String): Boolean {
        // The cheap prefix test runs first, so isDirectory touches the file system only for names
        // that already match.
        return name.startsWith(encodedStrings[1]) && File(dir, name).isDirectory
    }

    companion object {
        // Length-prefixed, XOR-encoded entries
        private val encodedStrings: Array<String> = Array(3) { "" }.also { table ->
            val packed = ""
            var count = 0
            var length = 4
            // Starting at -1 lets the increment at the top of each pass skip the length char that
            // sits before every entry after the first.
            var index = -1
            while (true) {
                index++
                table[count++] = xorDecode(0x63, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) break
                // The char right after an entry holds the next entry's length as its code.
                length = packed[index].code
            }
        }

        val instance = DirectoryPrefixFilter()

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                // The mask repeats every seven positions, so position 8 uses the same mask as
                // position 1.
                val xk = when (i % 7) {
                    0 -> 26
                    1 -> 29
                    2 -> 77
                    3 -> 96
                    4 -> 4
                    5 -> 43
                    else -> 81
                }
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            // A one-char entry gets an extra XOR before the shared unmasking.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x51).toChar()
            return chars
        }
    }
}
