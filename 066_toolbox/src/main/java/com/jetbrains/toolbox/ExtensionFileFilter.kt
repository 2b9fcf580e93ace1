/*
 * Accepts only regular files whose vF.f value equals the second entry of a string table built when
 * the object is first used. Directories and missing paths are rejected before vF.f is ever called.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

import kotlin.h.vF

object ExtensionFileFilter : FileFilter {
    private val strings = Array(2) { "" }

    // Decodes the string table on class load
    init {
        var index = 0
        val packed = ""
        val length = packed.length
        // The first chunk's length is fixed here, and each later chunk's length is read from the
        // character that comes before it.
        var chunkLength = '\u0002'.code
        var offset = -1
        while (true) {
            offset++
            strings[index++] = decode(99, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            chunkLength = packed[offset].code
        }
    }

    override fun accept(file: File): Boolean =
        file.isFile && vF.f(file) == strings[1]

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x77).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 20
                1 -> 104
                2 -> 120
                3 -> 36
                4 -> 123
                5 -> 116
                else -> 119
            }
            // The XOR value is the key XORed with a position mask that repeats every seven
            // characters. At position 0 it is 99 xor 20 = 119.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
