/*
 * Filters directory listings: a name is accepted only when it passes b against the first entry of
 * a string table built once from packed data and the File argument is a directory. The table is
 * decoded at object initialisation by unpack and decode, the same length-prefixed scheme used
 * elsewhere but with its own key and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryPrefixFilter : FilenameFilter {

    private val strings: Array<String> = ArrayList<String>(3).also {
        unpack("", 4, 61, it)
    }.toTypedArray()

    /**
     * Both conditions must hold; the name test comes first, and File.isDirectory is false for a
     * path that does not exist.
     */
    override fun accept(file: File, s: String): Boolean {
        return s.b(strings[0]) && file.isDirectory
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
     * XOR of each char with key XOR a position-based mask cycling every seven chars; single-char
     * entries get one extra XOR first.
     */
    private fun decode(key: Int, chars: CharArray): String {
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 65
                1 -> 94
                2 -> 103
                3 -> 62
                4 -> 54
                5 -> 18
                else -> 58
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
