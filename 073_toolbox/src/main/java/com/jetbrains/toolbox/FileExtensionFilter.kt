/*
 * Accepts only regular files whose extension, the text after the last dot, equals one string from
 * a small table built when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object FileExtensionFilter: FileFilter {
    // string table, decoded from length-prefixed chunks
    private val decodedStrings: Array<String> = run {
        val encoded = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var chunkLength = '\u0002'.code
        var pos = -1
        // Walks length-prefixed chunks. pos starts at -1, so the first increment lands on 0. With
        // first length 2 it reads indices 0 and 1 and moves to 2. If text remains, the character
        // there gives the next chunk's length and is skipped by the next increment.
        while (true) {
            pos++
            result[count++] = decode(70, unmask(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                break
            }
            chunkLength = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun accept(pathName: File): Boolean = pathName.isFile && pathName.extension == decodedStrings[1]

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x65).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 119
                1 -> 127
                2 -> 123
                3 -> 6
                4 -> 59
                5 -> 109
                else -> 101
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
