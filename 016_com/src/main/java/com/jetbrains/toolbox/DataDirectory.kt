/*
 * Resolves a platform-specific data location: on macOS a four-level path under the home directory,
 * elsewhere one child of the app-data directory. Every path segment comes from a five-entry table
 * that is decoded once, when the companion object initializes, and file returns the same File on
 * each call.
 */
package com.jetbrains.toolbox

import java.io.File

class DataDirectory {
    companion object {
        @JvmStatic
        val file: File
            get() = dataFile

        // Two packed segments, each decoded with its own key.
        private val strings: Array<String> = Array(5) { "" }.also { table ->
            val next = unpack(table, 0, "", '\u0004', 96)
            // The second segment continues at the index the first returned, so both fill one table
            // without overlap.
            unpack(table, next, "", '\u0004', 59)
        }
        /**
         * This is declared after strings, so the table is already decoded when this initializer
         * runs.
         */
        private val dataFile: File =
            if (PlatformInfo.isMac) {
                AppPaths.getHomeDir().resolveChild(strings[2])
                    .resolveChild(strings[0])
                    .resolveChild(strings[4])
                    .resolveChild(strings[1])
            } else AppPaths.getAppDataDir().resolveChild(strings[3])

        // Fills the table from a length-prefixed packed string and returns the next free index.
        private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(key, mask(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                // Each piece is preceded by a one-char length, so after a piece of length 4
                // starting at offset 0, the next length sits at index 4 and its text starts at 5.
                length = packed[offset].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Pieces shorter than two chars get an extra xor with 0x2c before decode runs.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 15
                    1 -> 98
                    2 -> 116
                    3 -> 35
                    4 -> 3
                    5 -> 71
                    else -> 44
                }
                // Each char is xored with key xor a salt that repeats every 7 positions; for key
                // 96 at position 9 the salt is 116, so the mask is 20.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
