/*
 * Accepts files whose name ends with table entry 0; AppLauncher uses it to find the single launch
 * candidate in an install directory. The two-entry table is decoded once, when the object
 * initialises, using the same chunked scheme with key 115.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object SuffixFileFilter2 : FileFilter {
    private val strings: Array<String>

    // Decodes the length-prefixed string table
    init {
        // The first chunk has length 4. After that, each chunk's length is the character that
        // follows the previous chunk.
        val result = arrayOfNulls<String>(2)
        var count = 0
        val input = ""
        val length = "".length
        var chunk = 4
        var pos = -1
        while (true) {
            pos++
            result[count++] = decryptString(115, decryptChars(input.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) break
            chunk = input[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = result as Array<String>
        strings = decoded
    }

    /**
     * Only the name is checked, with case-sensitive endsWith, so a directory whose name matches is
     * accepted too.
     */
    override fun accept(f: File): Boolean {
        return f.name.endsWith(strings[0])
    }

    private fun decryptChars(inpChars: String): CharArray {
        val chars = inpChars.toCharArray()
        if (chars.size < 2) {
            // Entries one character long get an extra XOR with 0x54.
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // At index 0 with key 115, characters are XORed with 115 xor 11 = 120.
            val mask = when (i % 7) {
                0 -> 11
                1 -> 88
                2 -> 6
                3 -> 113
                4 -> 63
                5 -> 99
                else -> 84
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
