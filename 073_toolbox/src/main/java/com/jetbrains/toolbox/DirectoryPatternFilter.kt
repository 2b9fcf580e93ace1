package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/** File filter that accepts all folders matching the pattern. */
internal class DirectoryPatternFilter(pattern: String) : FileFilter {
    private val pattern: String =
        pattern

    /**
     * Determine whether a given file should be included.
     * @param file The file to be checked
     * @return true if the file should be included, false otherwise
     */

    override fun accept(file: File): Boolean =
        file.isDirectory && file.name.matches(Regex(pattern.replace("", REPLACEMENT)))

    private companion object {
        /** Packed strings: the first chunk has a fixed length, every later chunk is preceded by its length. */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            var chunkLength = 4
            var index = 0
            while (true) {
                strings[count++] = decode(113, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) break
                chunkLength = data[index].code
                index++
            }
            strings as Array<String>
        }

        /** Inserted by the pattern before building the regular expression. */
        private val REPLACEMENT = STRINGS[2]

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        /** Unmasks one packed string with the given key and a repeating seven-value mask. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 39
                    2 -> 102
                    3 -> 56
                    4 -> 111
                    5 -> 32
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
