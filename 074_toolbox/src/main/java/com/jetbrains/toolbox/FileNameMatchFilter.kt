/*
 * Accepts a File only when it is a regular file and the result of f() equals the first entry of a
 * string table decoded once, when the object is initialised. Directories and paths that do not
 * exist are rejected before f() is called, because the && short-circuits. The table uses the same
 * length-prefixed unpacking and position-masked XOR decoding as the other filters, with a key and
 * masks of its own.
 */
package com.jetbrains.toolbox

import kotlin.h.f
import java.io.File
import java.io.FileFilter

internal object FileNameMatchFilter : FileFilter {

    private val strings: Array<String> = ArrayList<String>(2).also {
        unpack("", 3, 32, it)
    }.toTypedArray()

    override fun accept(file: File): Boolean {
        return file.isFile && file.f() == strings[0]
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
     * Each char is XORed with key XOR the mask for its position modulo 7, and the result is
     * interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 26
                1 -> 53
                2 -> 104
                3 -> 112
                4 -> 37
                5 -> 81
                else -> 110
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
