/*
 * Provides a FileFilter singleton that accepts files by name suffix, taking the suffix from a
 * private string table that is built once when the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object AppDirFilter : FileFilter {
    /**
     * Only the name's ending is checked, against the table's second entry, so directories and
     * files are judged alike.
     */
    override fun accept(f: File): Boolean = f.name.endsWith(strings[1])

    // encoded string table: each chunk after the first is prefixed with its length
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var index = 0
        val blob = ""
        val length = blob.length
        // The first chunk's length is fixed here, and each later chunk's length is the character
        // just before it, which pos steps over.
        var chunkLength = '\u0006'.code
        var pos = -1
        while (true) {
            pos++
            result[index++] = decode(85, unmask(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= length) {
                break
            }
            chunkLength = blob[pos].code
        }
        result as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt repeats every seven characters, so index 9 uses 9 % 7 = 2 and is XORed with
            // 85 xor 30.
            val salt = when (i % 7) {
                0 -> 39
                1 -> 58
                2 -> 30
                3 -> 58
                4 -> 91
                5 -> 114
                else -> 106
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
