/*
 * Filters directory listings so that only subdirectories whose names pass a check against the
 * first entry of a decoded string table are accepted. The table is built once, when the object is
 * initialized, by splitting one encoded source into length-prefixed segments and decoding each
 * with key 35.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryNameFilter : FilenameFilter {

    override fun accept(file: File, name: String): Boolean {
        // The name is checked first, so File.isDirectory touches the file system only for names
        // that pass.
        return name.Za(strings[0]) && File(file, name).isDirectory
    }

    private val strings: Array<String> = decodeStrings()

    // Builds the table of encoded strings used by this filter.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val ss = arrayOfNulls<String>(3)
        var i = 0
        val s = ""
        val length = "".length
        var c = '\u0004'
        var i1 = -1
        while (true) {
            i1++
            val s1 = xorDecode(35, toXorChars(s.substring(i1, i1 + c.code)))
            ss[i++] = s1
            i1 += c.code
            if (i1 >= length) {
                break
            }
            c = s[i1]
        }
        return ss as Array<String>
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x26).toChar()
        }
        return cs
    }

    /**
     * Each char is XORed with i combined with a key chosen by its position modulo 7, and the
     * result is interned.
     */
    private fun xorDecode(i: Int, cs: CharArray): String {
        val length = cs.size
        var i2 = 0
        while (i2 < length) {
            val i7 = when (i2 % 7) {
                0 -> 31
                1 -> 126
                2 -> 107
                3 -> 97
                4 -> 29
                5 -> 55
                else -> 38
            }
            cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
