/*
 * Keeps only regular files whose extension equals the first entry of a two-entry string table. The
 * table is decoded once in the companion object, then reused for every accept call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class VisibleFileFilter : FileFilter {

    override fun accept(file: File): Boolean {
        // Kotlin's File.extension is the text after the last dot, so a name with no dot has an
        // empty extension. Directories fail the isFile test.
        return file.isFile && file.extension == encodedStrings[0]
    }

    companion object {
        // Length-prefixed, XOR-encoded entries
        private val encodedStrings: Array<String> = Array(2) { "" }.also { table ->
            val packed = ""
            var count = 0
            // The first entry is fixed at length 3. The next entry's length comes from the char
            // that follows it.
            var length = 3
            var index = -1
            while (true) {
                index++
                table[count++] = xorDecode(0x06, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
        }

        /**
         * A single shared instance is enough, since the filter keeps no per-call state.
         */
        val instance = VisibleFileFilter()

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                // The mask index cycles through 0 to 6 by char position.
                val xk = when (i % 7) {
                    0 -> 72
                    1 -> 54
                    2 -> 89
                    3 -> 104
                    4 -> 1
                    5 -> 119
                    else -> 37
                }
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            // Single-char entries receive an extra XOR before unmasking.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x25).toChar()
            return chars
        }
    }
}
