/*
 * Accepts regular files whose name ends with the second entry of a two-entry string table that is
 * decoded when the object initialises. Directories never pass. The first entry is decoded but not
 * used by accept.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object SuffixFileFilter : FileFilter {
    /**
     * Declared above accept so that it is initialised together with the object, before the first
     * call to accept.
     */
    private val stringTable: Array<String> = buildStringTable()

    override fun accept(f: File): Boolean {
        // The isFile check runs first, so directories are rejected without comparing their names.
        // endsWith is case-sensitive here.
        if (f.isFile && f.name.endsWith(stringTable[1])) return true
        return false
    }

    // Decodes the encrypted string constants of this object.
    private fun buildStringTable(): Array<String> {
        val ss = arrayOfNulls<String>(2)
        var i = 0
        var index = -1
        val key = 112
        val s = ""
        val length = s.length
        var count = 6
        while (true) {
            // The pre-increment skips the length char read on the previous pass. With the starting
            // count of 6, the first segment covers indices 0 to 5.
            index++
            ss[i++] = decodeString(key, toObfuscatedChars(s.substring(index, index + count)))
            index += count
            if (index >= length) break
            count = s[index].code
        }
        @Suppress("UNCHECKED_CAST")
        return ss as Array<String>
    }

    private fun toObfuscatedChars(encoded: String): CharArray {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0]!!.code xor 17).toChar()
        }
        return chars
    }

    @JvmStatic
    private fun decodeString(key: Int, chars: CharArray): String {
        // Each char is XORed with key xor xorMask(i % 7); the intern call makes equal decoded
        // strings share one instance.
        if (!(chars.size == 0)) for (i in chars.indices) chars[i] = (chars[i]!!.code xor (key xor xorMask(i % 7))).toChar()
        return String(chars).intern()
    }


    private fun xorMask(index: Int): Int {
        return when (index) {
            0 -> 9
            1 -> 78
            2 -> 104
            3 -> 54
            4 -> 11
            5 -> 50
            else -> 17
        }
    }
}
