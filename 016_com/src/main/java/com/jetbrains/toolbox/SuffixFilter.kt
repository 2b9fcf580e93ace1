/*
 * Accepts file names that end with one suffix taken from a small string table. The object decodes
 * that table once, when it is first used. findSingleFile in ArtifactResolver relies on this filter
 * to pick files.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixFilter : FilenameFilter {
    private val strings: Array<String>

    /**
     * Decodes two chunks with key 113. After each chunk, the code of the next character gives the
     * next chunk's length.
     */
    init {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        var data = ""
        var dataSize = data.length
        var size = 4
        var index = -1

        while (true) {
            index++
            decoded[count++] = decodeString(113, splitChars(data.substring(index, index + size)))
            index += size
            if (index >= dataSize) {
                break
            }

            size = data[index].code
        }

        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * A one-character chunk is XORed with 0x19 before decoding.
     */
    private fun splitChars(s: String): CharArray {
        var cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x19).toChar()
        }

        return cs
    }

    /**
     * The same scheme as in ArtifactResolver but with its own masks. For key 113 at position 0 the
     * mask is 85, and 113 xor 85 = 36.
     */
    private fun decodeString(key: Int, cs: CharArray): String {
        var index = 0
        while (index < cs.size) {
            val c = cs[index]

            val mask = when (index % 7) {
                0 -> 85
                1 -> 17
                2 -> 43
                3 -> 124
                4 -> 23
                5 -> 40
                else -> 25
            }

            cs[index] = ((c.code xor (key xor mask))).toChar()
            ++index
        }

        return String(cs).intern()
    }

    /**
     * Only the second table entry is used, and dir is ignored.
     */
    override fun accept(dir: File?, name: String): Boolean {
        return name.endsWith(strings[1])
    }
}
