/*
 * Accepts a File only when it is a regular file whose name ends with the first entry of a
 * companion string table. The table has two slots, filled in order when the companion initialises,
 * by reading length-prefixed chunks of a literal and decoding each with decodeChars and decrypt,
 * key 39. One shared instance is exposed for reuse.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class FileSuffixFilter : FileFilter {

    override fun accept(f: File): Boolean {
        // isFile rejects directories even when their name has the suffix; endsWith is
        // case-sensitive.
        return f.isFile && f.name.endsWith(strings[0])
    }

    companion object {

        val instance = FileSuffixFilter()

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // Masks repeat every 7 chars; each char is XORed with 39 xor the mask for its
                // index.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 2
                    2 -> 84
                    3 -> 116
                    4 -> 90
                    5 -> 43
                    else -> 81
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk is XORed once with 81 here, the same value as the mask for
                // index 6, and then again in decrypt.
                chars[0] = (chars[0].code xor 81).toChar()
            }
            return chars
        }
        private val strings: Array<String> = Array(2) { i -> "" };

        init {
            run {
                var index = 0
                var startIndex = -1;
                var key = 5

                while (true) {
                    // Start at -1 so that the first ++startIndex reads from 0; the first chunk is
                    // [0, 5), and the char at index 5 holds the next length.
                    var encodedString1 = "".substring(++startIndex, startIndex + key);
                    encodedString1 = decrypt(39, decodeChars(encodedString1)).also { strings[index++] = it }
                    startIndex += key
                    if (startIndex >= "".length) break
                    key = "".get(startIndex).code
                }
            }
        }
    }
}
