/*
 * A FileFilter that accepts entries whose name ends with a fixed suffix taken from a two-entry
 * table. AppLauncher uses it to pick the single executable from an application folder. The table
 * is decoded with the same chunk scheme as the other files, using its own key and constants.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object DirectoryFilter2  : FileFilter {
    override fun accept(f: File): Boolean {
        // The check looks only at the name suffix and is case-sensitive, so a file and a directory
        // are treated alike; strings[0] is not read here.
        return f.name.endsWith(strings[1])
    }

    // Strings are stored XOR-encoded in length-prefixed chunks.
    private val strings: Array<String> = arrayOfNulls<String>(2).let { table ->
        decodeChunks("", 6, 22, table, 0)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Each chunk's length is the code of the character that follows the previous chunk, and the
     * return value is the next free table slot.
     */
    private fun decodeChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var position = -1
        while (true) {
            position++
            target[count++] = decodeString(key, toXorChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= data.length) return count
            chunkLength = data[position].code
        }
    }

    private fun toXorChars(value: String): CharArray = value.toCharArray().also { chars ->
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
    }

    /**
     * Position-dependent XOR with a cycle of seven values, combined with the key 22 passed by the
     * table initializer.
     */
    private tailrec fun decodeString(key: Int, chars: CharArray, index: Int = 0): String {
        if (chars.size <= index) return String(chars).intern()
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
            0 -> 0x6d
            1 -> 0x22
            2 -> 0x09
            3 -> 0x47
            4 -> 0x2a
            5 -> 0x24
            else -> 0x1b
        })).toChar()
        return decodeString(key, chars, index + 1)
    }
}
