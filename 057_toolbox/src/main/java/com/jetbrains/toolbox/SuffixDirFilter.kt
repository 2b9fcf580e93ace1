/*
 * Serves as a FileFilter that accepts directories whose name passes a test against a Regex. The
 * Regex is built from one stored string followed by the suffix, rewritten with another stored
 * string. The four stored strings come from two length-prefixed blocks, each run through the XOR
 * step with its own key, and they are ready when the class is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

// Accepts directories whose name is checked against a regex built from a prefix and the suffix.
internal class SuffixDirFilter(private val suffix: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // Non-directories are rejected at once.
        if (file.isDirectory) {
            val name = file.name
            val suffixReplaced = suffix.replace("", strings[3])
            // The stored prefix goes before the rewritten suffix, so the regex text starts with
            // strings[2].
            val fullSuffix = strings[2] + suffixReplaced

            if (Regex(fullSuffix).a(name)) {
                return true
            }
        }
        return false
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads a first block starting with length 4 under key 90, then a second block starting
         * with length 2 under key 80. Because pos restarts at -1, each block's first chunk begins
         * at index 0.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(4) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0004'.code
            var pos = -1
            var key = 90
            var lastBlock = false
            while (true) {
                pos++
                result[index++] = decrypt(key, xorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) break
                // The second block is decoded with another key.
                lastBlock = true
                data = ""
                length = "".length
                chunkLength = '\u0002'.code
                pos = -1
                key = 80
            }
            return result
        }

        private fun xorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-char value has its char XORed with 0x23; longer values reach decrypt
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * At index 0 the mask gives 90 xor 42 = 112 for the first block and 80 xor 42 = 122 for
         * the second.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 23
                    2 -> 85
                    3 -> 3
                    4 -> 32
                    5 -> 67
                    else -> 35
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
