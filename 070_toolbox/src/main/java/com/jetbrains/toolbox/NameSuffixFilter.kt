package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * A FileFilter that accepts a file when its name ends with strings[1]. launchFromFolder uses it to
 * pick the one launchable file in an install root, and the suffix comes from a table built on
 * first use with mask and decode.
 */
internal object NameSuffixFilter : FileFilter {
    // String table, decoded chunk by chunk when the object is initialized.
    private val strings: Array<String> = run {
        val result = Array(2) { "" }
        var count = 0
        val encoded = ""
        var chunkLength = 6
        var pos = -1
        // Chunks are read as in the other tables: the first is 6 long, and each later length is
        // the code of the character just after the previous chunk.
        while (true) {
            pos++
            result[count++] = decode(88, mask(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                break
            }
            chunkLength = encoded[pos].code
        }
        result
    }

    override fun accept(f: File): Boolean {
        // Only the name is tested, case-sensitively, so a directory with a matching name is
        // accepted too.
        return f.name.endsWith(strings[1]);
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks change, by XOR with 0x55.
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 96
                1 -> 50
                2 -> 33
                3 -> 84
                4 -> 54
                5 -> 93
                else -> 85
            }
            // With key 88, index 0 (salt 96) gives mask 56.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
