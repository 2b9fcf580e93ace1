/*
 * Accepts file names ending with the second entry of its string table, which is built once when
 * the object initialises using the same length-prefixed reading and position-keyed xor as
 * LocalToolDetector.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFileFilter2 : FilenameFilter {
    private val STRINGS: Array<String>

    init {
        // decodes the string table
        val strings = Array(2) { "" }
        var index = 0
        val data = ""
        val length = data.length
        var chunk = 4
        var pos = -1
        // The loop stops once pos reaches the end, and the character after each record sets the
        // next length.
        while (true) {
            pos++
            strings[index++] = decode(3, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        STRINGS = strings
    }

    override fun accept(dir: File, name: String): Boolean {
        // String.endsWith compares case-sensitively.
        return name.endsWith(STRINGS[1])
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character records get an extra xor before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 19
                1 -> 85
                2 -> 18
                3 -> 24
                4 -> 81
                5 -> 68
                else -> 126
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
