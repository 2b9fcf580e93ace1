/*
 * Builds the path of a tool's directory. A two-entry string table is built once, when the object
 * is first initialized: a packed string is split into length-prefixed chunks, and each chunk is
 * XOR-transformed by getString. directoryOf then joins the tool's location directory with the
 * table's second entry.
 */
package com.jetbrains.toolbox

import java.io.File

object DirectoryResolver {
    // Length-prefixed chunks; the first chunk's length is given here
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(2).also { table ->
        val data = ""
        var count = 0
        var length = 4
        var index = 0
        // Each pass decodes one chunk. After that, the character at the new index gives the next
        // chunk's length through its code, and the index steps past it.
        while (true) {
            table[count++] = getString(26, toChars(data.substring(index, index + length)))
            index += length
            if (index >= data.length) break
            length = data[index].code
            index++
        }
    } as Array<String>

    fun directoryOf(tool: InstalledTool): File = File(tool.location.directory, strings[1])

    private fun getString(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            // Each char is XORed with the key and with a mask picked by index modulo 7. For
            // example, index 9 gives 9 % 7 = 2, so the mask is 47.
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 67
                1 -> 118
                2 -> 47
                3 -> 106
                4 -> 127
                5 -> 123
                else -> 108
            })).toChar()
            index += 1
        }
        return String(chars).intern()
    }

    private fun toChars(string: String): CharArray {
        val chars = string.toCharArray()
        if (chars.size < 2)
            chars[0] = (chars[0].code xor 'l'.code).toChar()
        return chars
    }
}
