/*
 * Accepts, as a FileFilter, only regular files whose extension equals the second entry of a string
 * table decoded once on first use. decodeStrings reads the encoded text as chunks: the first is
 * two chars long, and each later chunk's length is the code of the char just before it.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object ExtensionFileFilter : FileFilter {
    // String table: length-prefixed chunks, each XOR-decoded with a per-class key.
    private val STRINGS: Array<String> = decodeStrings()

    override fun accept(pathname: File): Boolean {
        // isFile is false for directories and for missing paths, so those are rejected before the
        // extension is read.
        return pathname.isFile() && pathname.extension == STRINGS[1]
    }

    private fun decodeStrings(): Array<String> {
        val strings = Array(2) { "" }
        var count = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 2
        var offset = -1
        while (true) {
            offset++
            strings[count++] = decode(11, unmask(encoded.substring(offset, offset + chunkLength)))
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
        // Only a one-char chunk gets this extra XOR with 0x24; longer chunks go to decode
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 81
                1 -> 57
                2 -> 24
                3 -> 124
                4 -> 62
                5 -> 63
                else -> 36
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
