/*
 * Accepts a File only when it is a directory whose whole name matches a regex built from the
 * constructor's pattern. The regex is the pattern after a replace that uses the first entry of a
 * companion string table. That table is filled once, when the companion initialises, by cutting a
 * literal into length-prefixed chunks and passing each chunk through decodeChars and then decrypt.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(private val pattern: String) : FileFilter {

    override fun accept(file: File): Boolean {
        // isDirectory is tested first, so a regular file is rejected before any regex is built;
        // the regex is rebuilt on every call, and matches requires the entire name to fit it.
        return file.isDirectory && file.name.matches(pattern.replace("", strings[0]).toRegex())
    }

    companion object {

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // The mask cycles with period 7, so index 7 reuses the mask of index 0 and index
                // 13 the mask of index 6; each char is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 127
                    1 -> 115
                    2 -> 88
                    3 -> 66
                    4 -> 69
                    5 -> 112
                    else -> 71
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 71, the same value decrypt applies at
                // index 6, before decrypt runs.
                chars[0] = (chars[0].code xor 71).toChar()
            }
            return chars
        }
        private val strings: Array<String> = Array(3) { i -> "" };

        init {
            run {
                var index = 0
                var startIndex = -1;
                var key = 2

                while (true) {
                    // With key 2, ++startIndex gives 0, so the chunk is [0, 2); startIndex then
                    // becomes 2, the char there gives the next length, and the next ++ skips past
                    // it.
                    var encodedString1 = "".substring(++startIndex, startIndex + key);
                    encodedString1 = decrypt(29, decodeChars(encodedString1)).also { strings[index++] = it }
                    startIndex += key
                    if (startIndex >= "".length) break
                    key = "".get(startIndex).code
                }
            }
        }
    }
}
