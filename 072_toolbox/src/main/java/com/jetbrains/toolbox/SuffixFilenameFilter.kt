/*
 * Accepts file names ending in a fixed suffix taken from a two-entry string table, which is built
 * once when the class loads. A shared stateless instance is exposed for Java callers through
 * JvmField.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class SuffixFilenameFilter : FilenameFilter {
    /**
     * The directory argument is ignored, so only the name decides whether a file is accepted.
     */
    override fun accept(directory: File?, name: String): Boolean = name.endsWith(strings[1])

    companion object {
        // string table, decoded once when the class loads
        private val strings = decodeStrings()

        @JvmField
        val instance = SuffixFilenameFilter()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            var length = '\u0004'.code
            var position = 0
            // Entries are length-prefixed. The first length is 4, and each later length is read
            // from the char right after the previous segment.
            while (true) {
                result[index++] = decode(100, unmask(data.substring(position, position + length)))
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
            // Only one-char segments get this XOR with 0x3e.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 11
                    1 -> 38
                    2 -> 78
                    3 -> 9
                    4 -> 13
                    5 -> 20
                    else -> 62
                }
                // The mask repeats every 7 chars. At i = 9, i % 7 = 2, so the mask is 78 and the
                // char is XORed with 100 xor 78 = 42.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
