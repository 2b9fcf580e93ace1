/*
 * Accepts file names ending with a fixed string from its own table. The shared instance is what
 * ArtifactCollector.findSingleFile passes to File.listFiles to pick out its single file. The table
 * is built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal class SuffixFilenameFilter : FilenameFilter {

    override fun accept(file: File?, name: String): Boolean {
        // The directory argument is ignored, so only the name decides.
        return name.endsWith(strings[1])
    }

    companion object {
        val instance: SuffixFilenameFilter = SuffixFilenameFilter()

        private val strings: Array<String>

        // string table decoded once when the class is loaded
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 4
            var pos = -1
            // Segments are read one after another, the char after each giving the next segment's
            // length.
            while (true) {
                pos++
                decoded[count++] = decode(43, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 106
                    2 -> 22
                    3 -> 37
                    4 -> 83
                    5 -> 125
                    else -> 27
                }
                // For key 43 at position 0, 43 xor 101 = 78, so the first char is XORed with 78,
                // and the masks repeat every seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
