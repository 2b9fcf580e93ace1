/*
 * Accepts directory entries whose names start with a fixed prefix and that are themselves
 * directories, for use as a FilenameFilter with File.list. The prefix is read from a table decoded
 * once, when the object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryPrefixFilter : FilenameFilter {

    private val strings: Array<String> = buildStringTable()

    override fun accept(dir: File?, name: String?): Boolean {
        // Throws NullPointerException on a null name. The prefix test runs first, so the file
        // system is only queried for names that match.
        return (name!!.startsWith(strings[0])) && File(dir, name).isDirectory
    }

    // Decodes the encoded string table.
    private fun buildStringTable(): Array<String> {
        val table = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 4
        var offset = -1
        // After each chunk, the next char holds the following chunk's length, and the offset++ at
        // the top skips that length char.
        while (true) {
            offset++
            table[count++] = decode(18, encoded.substring(offset, offset + chunkLength))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = encoded[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Each char is XORed with key XOR a mask chosen by index mod 7. For index 8 with key 18, the
     * mask is 22, so the XOR value is 18 xor 22 = 4.
     */
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 116
                1 -> 22
                2 -> 41
                3 -> 24
                4 -> 75
                5 -> 79
                else -> 72
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
