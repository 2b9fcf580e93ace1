/*
 * Accepts file names that end with one fixed suffix, taken from slot 1 of a two-slot string table.
 * The shared INSTANCE can be passed to java.io listing calls. The table is built once by a single
 * pass over one blob: each length-prefixed chunk goes through toChars, then through decode with
 * key 95.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class SuffixFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
        // The directory argument is ignored. Only the name's ending is compared, and
        // String.endsWith compares case-sensitively.
        return name.endsWith(strings[1])
    }
    companion object {
        private val strings = buildStrings()

        @JvmField
        val INSTANCE = SuffixFileFilter()

        // Decodes the string table, stored as length-prefixed encrypted chunks
        private fun buildStrings(): Array<String> {
            val result = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunk = '\u0004'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(95, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                // There is only one blob, so the loop ends the first time pos reaches the end,
                // with no second key.
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is XORed with 0x44 before the positional masks are
                // applied.
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 54
                    2 -> 80
                    3 -> 48
                    4 -> 102
                    5 -> 123
                    else -> 68
                }
                // With key 95, position 0 uses 95 xor 79 = 16, and the masks cycle every seven
                // characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
