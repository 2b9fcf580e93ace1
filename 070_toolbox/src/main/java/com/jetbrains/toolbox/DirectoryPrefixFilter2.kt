/*
 * Accepts only directory entries whose name ends with the second entry of a string table, which is
 * built once when the object is first used. Callers pass it to a directory listing, and the object
 * keeps no other state.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryPrefixFilter2 : FilenameFilter {

    override fun accept(dir: File?, name: String): Boolean {
        // The suffix test runs first, so the file system is only queried for names that already
        // match. A null dir resolves the name against the current working directory.
        return name.endsWith(strings[1]) && File(dir, name).isDirectory
    }

    private val strings: Array<out String>

    init {
        // Decodes the string table
        val encoded = ""
        val encodedLength = encoded.length
        val seed = 100
        val decode = { n: Int, s: String ->
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            (String(chars.also { array: CharArray ->
                for (index in array.indices) {
                    val mask = when (index % 7) {
                        0 -> 114
                        1 -> 43
                        2 -> 10
                        3 -> 78
                        4 -> 16
                        5 -> 123
                        else -> 24
                    }
                    array[index] = (array[index].code xor (n xor mask)).toChar()
                }
            })).intern()
        }
        val decoded = arrayOfNulls<String>(2)
        var arrayIndex = 0
        var start = -1
        var length = 4

        // Each entry after the first is preceded by one char whose code gives its length, and the
        // loop stops once the read position passes the end of the encoded text.
        while (true) {
            start++
            decoded[arrayIndex++] = decode(seed, encoded.substring(start, start + length))
            start += length
            if (start < encodedLength) {
                length = encoded[start].code
            } else break
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table
    }
}
