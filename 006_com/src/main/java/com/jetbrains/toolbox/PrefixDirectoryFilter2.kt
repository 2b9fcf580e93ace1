/*
 * Accepts a File only when it is a directory whose whole name matches a regex. The regex is
 * strings[0] followed by the constructor's prefix after a replace that uses strings[1]. The
 * four-slot table is filled at companion initialisation by two passes over length-prefixed
 * literals: the first pass decrypts with key 4, the second with key 101. Both passes share the
 * write index, so their results land in consecutive slots.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixDirectoryFilter2(private val prefix: String) : FileFilter {

    override fun accept(file: File): Boolean {
        // The regex is rebuilt on every call and must match the whole directory name; a regular
        // file is rejected before any regex is built.
        return file.isDirectory && file.name.matches((strings[0] + prefix.replace("", strings[1])).toRegex())
    }

    companion object {

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // Masks repeat every 7 chars; for example, index 9 uses the mask of index 2.
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 4
                    2 -> 30
                    3 -> 87
                    4 -> 86
                    5 -> 100
                    else -> 9
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 9, the same value as the mask for index
                // 6.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }
        private val strings: Array<String> = Array(4) { i -> "" };

        init {
            run {
                var index = 0
                var startIndex = -1;
                var key = 2

                while (true) {
                    var encodedString1 = "".substring(++startIndex, startIndex + key);
                    encodedString1 = decrypt(4, decodeChars(encodedString1)).also { strings[index++] = it }
                    startIndex += key
                    if (startIndex >= "".length) break
                    key = "".get(startIndex).code
                }

                // startIndex is reset for the new literal, but index is not, so this pass writes
                // after the first pass's slots, starting with a chunk of length 4.
                startIndex = -1
                key = 4

                while (true) {
                    var encodedString1 = "".substring(++startIndex, startIndex + key);
                    encodedString1 = decrypt(101, decodeChars(encodedString1)).also { strings[index++] = it }
                    startIndex += key
                    if (startIndex >= "".length) break
                    key = "".get(startIndex).code
                }
            }
        }
    }
}
