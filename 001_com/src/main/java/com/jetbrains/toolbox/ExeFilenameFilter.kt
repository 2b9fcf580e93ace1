/*
 * Keeps only file names that end with a fixed suffix, which is the first entry of a small string
 * table. The table is decoded once, when the object is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object ExeFilenameFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean = name.endsWith(strings[0])

    /**
     * Decoded with a first-entry length of 4 and key 1, and only index 0 is ever read, by accept.
     */
    private val strings: Array<String> = decodeStrings("", 4, 1)

    // Decodes a run of length-prefixed entries.
    private fun decodeStrings(data: String, firstLength: Int, key: Int): Array<String> {
        val result = ArrayList<String>(2)
        var start = 0
        var length = firstLength
        while (true) {
            result += decode(key, toChars(data.substring(start, start + length)))
            val next = start + length
            if (next >= data.length) break
            length = data[next].code
            start = next + 1
        }
        return result.toTypedArray()
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character entries get an extra XOR with 0x59 before the common decode step.
        // Longer entries pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every 7 chars, and each char is XORed with key XOR mask. For
            // example, index 8 uses mask 78, so with key 1 that char is XORed with 79.
            val mask = when (i % 7) {
                0 -> 123
                1 -> 78
                2 -> 53
                3 -> 76
                4 -> 6
                5 -> 72
                else -> 89
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
