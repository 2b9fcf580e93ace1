/*
 * Accepts a file only when its name passes the `b` check against the first entry of a private
 * string table. The companion builds that table once, when the class loads, by cutting a source
 * string into length-prefixed chunks and XOR-decoding each chunk. Callers share the one `instance`
 * field.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class NameSuffixFileFilter internal constructor() : FileFilter {
    /**
     * The test uses only the file's name. It does not check whether the file exists or is a
     * directory.
     */
    override fun accept(f: File): Boolean {
        return f.name.b(strings[0])
    }

    companion object {
        // Encoded string table, decoded once on class load
        private val strings: Array<String>

        /**
         * The first chunk's length is set before the loop. After each chunk, the character at the
         * current position gives the next chunk's length, and position skips past it. The loop
         * stops once position reaches the source length.
         */
        init {
            val table = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length
            var chunkLength = '\u0004'.code
            var position = -1
            while (true) {
                position++
                table[index++] = decode(49, prepare(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = source[position].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        @JvmField
        val instance: NameSuffixFileFilter = NameSuffixFileFilter()

        /**
         * A one-character chunk gets an extra XOR with 0xd before the shared decode step. Longer
         * chunks are passed through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with one of seven masks, chosen by index mod
         * 7. For example, index 8 uses mask 32, so the character is XORed with 49 xor 32.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 63
                    1 -> 32
                    2 -> 7
                    3 -> 79
                    4 -> 37
                    5 -> 65
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
