/*
 * Filters directory listings: a name is accepted when it passes b against the third entry of a
 * string table decoded once from packed data, and the File argument exists as a regular file or a
 * directory. The table uses the same length-prefixed unpacking and position-masked XOR decoding as
 * the other filters, with a key and masks of its own.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixEntryFilter : FilenameFilter {

    private val strings: Array<String> = ArrayList<String>(3).also {
        unpack("", 4, 10, it)
    }.toTypedArray()

    override fun accept(file: File, s: String): Boolean {
        // The name test runs first; the file-or-directory check rejects paths that do not exist.
        return s.b(strings[2]) && (file.isFile || file.isDirectory)
    }

    // Every packed entry is preceded by a char holding its length; the first length is passed in.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            into.add(decode(key, packed.substring(index, index + length).toCharArray()))
            index += length
            if (index >= packed.length) break
            length = packed[index].code
        }
    }

    /**
     * One-char entries receive an extra XOR before the per-position XOR with key and mask.
     */
    private fun decode(key: Int, chars: CharArray): String {
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 54
                1 -> 54
                2 -> 27
                3 -> 6
                4 -> 87
                5 -> 23
                else -> 62
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
