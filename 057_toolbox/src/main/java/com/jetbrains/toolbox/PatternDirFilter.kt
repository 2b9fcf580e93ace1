/*
 * Serves as a FileFilter that accepts only directories whose name passes a test against a Regex.
 * That Regex is compiled from the pattern after the pattern is rewritten with a stored string. The
 * three stored strings are filled once, when the companion is first used, by splitting
 * length-prefixed chunks and reversing a per-char XOR.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

// Accepts directories whose name is checked against a regex built from the pattern.
internal class PatternDirFilter(private val pattern: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // Files that are not directories are rejected before any regex work.
        if (file.isDirectory) {
            val name = file.name
            // A new Regex is compiled on every call, so the cost grows with the number of files
            // filtered.
            val patternReplaced = pattern.replace("", strings[0])
            if (Regex(patternReplaced).a(name)) {
                return true
            }
        }
        return false
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills 3 slots: the first chunk length is 2, and after each chunk the char that follows
         * gives the next length, until pos reaches the end of the data.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val data = ""
            val length = "".length
            var chunkLength = '\u0002'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decrypt(113, xorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = data[pos].code
            }
            return result
        }

        private fun xorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-char value has its char XORed with 0x58; longer values reach decrypt
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        /**
         * At index 0 with key 113, each char is XORed with 113 xor 17 = 96, and the mask repeats
         * every seven chars.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 17
                    1 -> 69
                    2 -> 77
                    3 -> 15
                    4 -> 35
                    5 -> 113
                    else -> 88
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
