/*
 * Accepts only regular files whose name ends with entry 1 of the class's own string table. Callers
 * share one filter through the companion's instance. The table is decoded when the class loads,
 * with key 80 and its own mask cycle.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class SuffixFileFilter : FileFilter {
    override fun accept(file: File): Boolean {
        return file.isFile && file.name.endsWith(
            strings[1]!!
        )
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String?> = run {
            // Two slots, filled in chunk order.
            val result = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = 6
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(80, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                // Decoding stops once pos reaches the end; otherwise the char at pos gives the
                // next chunk length.
                if (pos >= length) break
                chunk = packed[pos].code
            }
            result
        }

        @JvmField
        val instance = SuffixFileFilter()

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x13.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by index mod 7, and the result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 80
                    2 -> 64
                    3 -> 122
                    4 -> 111
                    5 -> 79
                    else -> 19
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
