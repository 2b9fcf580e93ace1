/*
 * Accepts only regular files for which Zcf.Za returns the second entry of a string table decoded
 * once when the object initializes. Directories and other non-files are rejected before that
 * comparison.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.Zb.Zcf

object RegularFileFilter : FileFilter {
    override fun accept(file: File): Boolean {
        // The isFile check comes first, so Zcf.Za is only called for regular files.
        if(!file.isFile) return false
        if(Zcf.Za(file) != STRINGS[1]) return false
        return true
    }

    // Decoded once from the encoded blob; every chunk after the first is preceded by its length
    private val STRINGS: Array<String> = run {
        val result = ArrayList<String>(2)
        readChunks(result, "", 2, 62)
        result.toTypedArray()
    }

    /**
     * Cuts blob into chunks: the first has firstLength characters, and each later chunk is
     * preceded by a character whose code gives its length; each chunk is decoded with key.
     */
    private fun readChunks(into: MutableList<String>, blob: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
            into.add(decode(key, prepareChars(blob.substring(index, index + length))))
            index += length
            if (index >= blob.length) break
            length = blob[index].code
            index++
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk gets an extra xor with 0x4e before the general decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven positions, and each character is xored with key xor
            // mask.
            val mask = when (index % 7) {
                0 -> 116
                1 -> 87
                2 -> 126
                3 -> 89
                4 -> 60
                5 -> 94
                else -> 78
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
