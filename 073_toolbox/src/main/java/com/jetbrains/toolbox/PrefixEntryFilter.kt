/*
 * Accepts names that start with the first table string, provided dir itself exists as a file or
 * directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object PrefixEntryFilter: FilenameFilter {
    // string table, decoded from length-prefixed chunks
    private val decodedStrings: Array<String> = run {
        // The table has three slots. Chunks start with length 4 and key 121, and each later chunk
        // length is read from the character after the previous chunk.
        val encoded = ""
        val result = arrayOfNulls<String>(3)
        var count = 0
        var chunkLength = '\u0004'.code
        var pos = -1
        while (true) {
            pos++
            result[count++] = decode(121, unmask(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                break
            }
            chunkLength = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun accept(dir: File, name: String): Boolean = name.startsWith(decodedStrings[0]) && (dir.isFile || dir.isDirectory)

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Decoding is its own inverse: applying the same XOR twice restores the input.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 102
                1 -> 20
                2 -> 100
                3 -> 84
                4 -> 18
                5 -> 2
                else -> 67
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one pooled instance.
        return String(chars).intern()
    }
}
