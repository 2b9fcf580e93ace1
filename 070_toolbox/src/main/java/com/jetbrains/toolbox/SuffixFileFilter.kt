/*
 * Decides which directory entries count as config files by their name suffix. The suffix comes
 * from a table built once, when the object is first used: a packed block is cut into
 * length-prefixed chunks, and each chunk's characters are XORed back into text.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts the file names that end with the config file suffix.
 */
internal object SuffixFileFilter : FilenameFilter {
    private val strings: Array<String> = decodeStrings()

    /**
     * Keeps a name only if it ends with the table's second entry. The directory argument is
     * ignored.
     */
    override fun accept(dir: File, name: String): Boolean {
        return name.endsWith(strings[1])
    }

    // The encoded block is a run of chunks, every chunk after the first prefixed by its length
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        var chunkLength = '\u0004'.code
        var index = -1
        while (true) {
            // Steps over the length character. Starting at -1 makes the first chunk, which has no
            // prefix, begin at index 0.
            index++
            result[count++] = decode(72, mask(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= data.length) break
            chunkLength = data[index].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun mask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 112
                1 -> 6
                2 -> 15
                3 -> 112
                4 -> 39
                5 -> 60
                else -> 88
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
