/*
 * Accepts file names that end with one decoded suffix, for use with File.list or listFiles; the
 * directory argument is ignored. The suffix comes from a two-entry table decoded once when the
 * object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixFileFilter : FilenameFilter {
    private val strings: Array<String>
    init {
        val table = Array<String>(2) { "" }
        var i = 0
        val s = ""
        var length = s.length
        var c = 4
        var pos = -1
        // The first chunk is 4 chars from index 0; after that, each chunk's length is the code of
        // the char just before it.
        while (true) {
            pos++
            val part = xorDecode(1, toCharBuffer(s.substring(pos, pos + c)))
            table[i++] = part
            pos += c
            if (pos >= length) {
                break
            }
            c = s[pos].code
        }
        strings = table
    }
    override fun accept(file: File, name: String): Boolean {
        // endsWith is case-sensitive and looks only at the name, so a directory whose name has
        // that suffix also passes.
        return name.endsWith(strings[1])
    }

    private fun toCharBuffer(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Single-character chunks get an extra XOR with a fixed constant before xorDecode.
            cs[0] = (cs[0].code xor 0x79).toChar()
        }
        return cs
    }

    // Decodes one entry of the encoded string table.
    private fun xorDecode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // Masks repeat every seven chars, and each char is XORed with 1 xor the mask for its
            // position.
            val mask = when (index % 7) {
                0 -> 45
                1 -> 72
                2 -> 111
                3 -> 68
                4 -> 48
                5 -> 64
                else -> 121
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
