/*
 * Accepts, as a FilenameFilter, only names ending in the first entry of a string table built once
 * on first use, and only when the directory argument is a directory. decodeStrings cuts an encoded
 * string into chunks, where each later chunk's length is the code of the char just before it, then
 * passes each chunk through unmask and decode and stores the results in order.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryPrefixFilter2 : FilenameFilter {
    // String table: length-prefixed chunks, each XOR-decoded with a per-class key.
    private val STRINGS: Array<String> = decodeStrings()

    override fun accept(directory: File, name: String): Boolean {
        // The suffix test runs first, so the file system is queried only for names that match.
        return name.endsWith(STRINGS[0]) && directory.isDirectory()
    }

    private fun decodeStrings(): Array<String> {
        val strings = Array(3) { "" }
        var count = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 4
        var offset = -1
        while (true) {
            // This skips the length prefix; starting from -1 makes the first chunk begin at offset
            // 0 and use the preset length of 4.
            offset++
            strings[count++] = decode(63, unmask(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = encoded[offset].code
        }
        return strings
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 85
                1 -> 57
                2 -> 127
                3 -> 27
                4 -> 114
                5 -> 103
                else -> 118
            }
            // The mask repeats every seven chars; with key 63 at index 0, the char is XORed with
            // 63 xor 85 = 106.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
