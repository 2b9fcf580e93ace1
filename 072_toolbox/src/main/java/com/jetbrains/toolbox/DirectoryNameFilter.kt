/*
 * Accepts only directories whose entire name matches a regular expression built from the
 * constructor's pattern, so it can be passed anywhere a java.io.FileFilter is taken. Before
 * compiling, the pattern is rewritten with a constant from the companion's strings table, which is
 * filled once when the companion is first initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryNameFilter(pattern: String) : FileFilter {
    internal final val pattern: String

    /**
     * A new Regex is compiled on every call. Regex.matches must cover the whole name, not just a
     * substring. A pattern with invalid regex syntax makes the Regex constructor throw
     * PatternSyntaxException here.
     */
    override fun accept(file: File): Boolean {
        return file.isDirectory()
                && Regex(
            this.pattern.replace("", strings[2])
        )
            .matches(file.getName())
    }

    init {
        this.pattern = pattern
    }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes the encoded string constants.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val source = ""
            val length = "".length
            var chunkLength = 4
            var position = -1
            // Chunks are read in order. After each chunk, the next character holds the length of
            // the following chunk, and the position++ at the loop top skips it. With the first
            // length of 4, the first chunk is characters 0 to 3 and the second chunk's length sits
            // at index 4.
            while (true) {
                position++
                val value = decode(109, prepareChars(source.substring(position, position + chunkLength)))
                decoded[count++] = value
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = source[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. At index 9, 9 % 7 = 2 picks mask 29, so
                // with key 109 that character is XORed with 109 xor 29 = 112.
                val mask = when (index % 7) {
                    0 -> 45
                    1 -> 35
                    2 -> 29
                    3 -> 80
                    4 -> 49
                    5 -> 32
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
