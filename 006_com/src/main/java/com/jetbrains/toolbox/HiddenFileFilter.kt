/*
 * Accepts only file names that end with the second entry of a string table that is built once,
 * when the object is first used. The init block splits a packed string into length-prefixed
 * chunks, runs each through unmask and then decode with key 17, and stores the results. After
 * that, accept only reads the table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object HiddenFileFilter : FilenameFilter {

    private val strings: Array<String>

    init {
        // Decodes a packed block of length-prefixed chunks
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        val packed = ""
        val packedLength = packed.length
        var chunkLength = '\u0004'.code
        var position = -1
        while (true) {
            // Skips the length character, so each chunk starts right after its prefix; starting at
            // -1 makes the first chunk begin at index 0.
            position++
            decoded[index++] = decode(17, unmask(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= packedLength) break
            chunkLength = packed[position].code
        }
        strings = decoded as Array<String>
    }

    override fun accept(dir: File, name: String): Boolean {
        return name.endsWith(strings[1])
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every seven characters and is XORed with the key. For example, index
            // 9 gives 9 % 7 = 2, so the mask is 34 and the character is XORed with 17 xor 34 = 51.
            val mask = when (i % 7) {
                0 -> 111
                1 -> 111
                2 -> 34
                3 -> 115
                4 -> 39
                5 -> 118
                else -> 72
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
