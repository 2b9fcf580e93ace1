/*
 * Accepts directories whose whole name matches the given prefix followed by a pattern suffix from
 * a string table. The table is built once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class NamedDirectoryFilter(val prefix: String) : FileFilter {
    /**
     * The prefix is joined into a regex, so any regex metacharacters in it act as pattern syntax.
     * The regex is compiled anew on each call.
     */
    override fun accept(pathname: File): Boolean = pathname.name.matches(Regex(prefix + strings[1])) && pathname.isDirectory

    companion object {
        // string table, decoded once when the class loads
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            var length = '\u0007'.code
            var position = 0
            // Segments are length-prefixed: the first length is fixed at 7, and after each segment
            // the next char gives the length of the following one.
            while (true) {
                result[index++] = decode(118, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char segments get this extra XOR with 0x6b.
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 48
                    2 -> 6
                    3 -> 63
                    4 -> 87
                    5 -> 66
                    else -> 107
                }
                // The mask cycles with the position. For example, at i = 8, i % 7 = 1, so the mask
                // is 48 and the char is XORed with 118 xor 48 = 70.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
