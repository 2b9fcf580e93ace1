/*
 * Accepts, as a FilenameFilter, names ending in the second entry of a three-slot string table
 * decoded once on first use, provided the directory argument exists. The table is filled by
 * cutting length-prefixed chunks from an encoded string and running each through unmask and then
 * decode with key 9.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object FileNameSuffixFilter : FilenameFilter {
    // String table: length-prefixed chunks, each XOR-decoded with a per-class key.
    private val STRINGS: Array<String> = decodeStrings()

    override fun accept(directory: File, name: String): Boolean {
        // Together, isFile and isDirectory are true only for a path that exists, so a missing
        // directory argument rejects every name.
        return name.endsWith(STRINGS[1]) && (directory.isFile() || directory.isDirectory())
    }

    private fun decodeStrings(): Array<String> {
        val strings = Array(3) { "" }
        var count = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 4
        var offset = -1
        while (true) {
            offset++
            strings[count++] = decode(9, unmask(encoded.substring(offset, offset + chunkLength)))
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
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 57
                1 -> 109
                2 -> 41
                3 -> 108
                4 -> 108
                5 -> 122
                else -> 103
            }
            // With key 9 at index 0, the mask is 9 xor 57 = 48, so that char is XORed with 48.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
