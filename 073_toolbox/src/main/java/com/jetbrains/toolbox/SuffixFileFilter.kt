/*
 * Accepts only regular files whose name ends with entry 0 of a string table that is built once,
 * when the object is first used. The init block cuts packed character data into chunks and passes
 * each chunk through toChars and then decode. accept then checks every file's name against that
 * single stored entry.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object SuffixFileFilter : FileFilter {
    private val strings: Array<String>

    // Decodes the string table used by this filter
    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        var chunkLength = 5
        var offset = -1
        while (true) {
            offset++
            decoded[count++] = decode(116, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) break
            // After the first fixed-size chunk, each chunk's length is the code of the character
            // just after the previous chunk; the pre-increment at the top of the loop skips that
            // length character.
            chunkLength = data[offset].code
        }
        strings = decoded as Array<String>
    }

    override fun accept(f: File): Boolean {
        // isFile is false for directories and for paths that do not exist, so those are rejected
        // before the name is checked.
        return f.isFile && f.name.endsWith(strings[0])
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A chunk of only one character gets an extra XOR with 0x34 before decode applies its
            // own masks.
            chars[0] = (chars[0].code xor 0x34).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by position, so index 7 reuses index 0's mask;
            // with key 116, index 0 is XORed with 116 xor 79 = 59.
            val mask = when (index % 7) {
                0 -> 79
                1 -> 8
                2 -> 28
                3 -> 107
                4 -> 101
                5 -> 47
                else -> 52
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
