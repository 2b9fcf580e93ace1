/*
 * Accepts file names that end with one decoded suffix and ignores the directory argument.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixFileFilter2 : FilenameFilter {
    private val STRINGS: Array<String> = buildStrings()

    override fun accept(dir: File?, name: String): Boolean {
        // Matching is case-sensitive and checks only the end, so a name equal to the suffix itself
        // also passes.
        return name.endsWith(STRINGS[0])
    }

    // Decodes the string table from its length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun buildStrings(): Array<String> {
        // Two slots are filled from a single block. The first chunk is 4 characters, each later
        // length is the character before its chunk, and all chunks use key 50.
        val strings = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = data.length
        var chunk = 4
        var pos = -1
        while (true) {
            pos++
            strings[count++] = decodeString(50, prepareChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        return strings as Array<String>
    }

    /**
     * A single-character chunk gets an extra XOR with 0x12 before the positional mask.
     */
    private fun prepareChars(target: String) = target.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0x12).toChar() }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            chars[index] = (chars[index].code.xor(key.xor(when (index % 7) {
                0 -> 15
                1 -> 22
                2 -> 64
                3 -> 64
                4 -> 113
                5 -> 88
                else -> 18
            }))).toChar()
        }
        return String(chars).intern()
    }
}
