/*
 * Accepts only regular files whose name ends with the second entry of a string table that is
 * decoded once, when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileSuffixFilter : FileFilter {
    // Strings are stored XOR-encoded as length-prefixed chunks and decoded once on load
    private val filterStrings: Array<String> = Array(2) { "" }.also { result ->
        var count = 0
        val packed = ""
        val length = packed.length
        var chunkLength = 6
        var offset = -1
        // Offset starts at -1, so each pass skips one length character. A 6-char first chunk spans
        // 0..5; the char at 6 gives the next chunk's length, and that chunk starts at 7.
        while (true) {
            offset++
            result[count++] = decodeString(9, prepareKey(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            chunkLength = packed[offset].code
        }
    }

    override fun accept(f: File): Boolean {
        return f.isFile && f.name.endsWith(filterStrings[1])
    }

    private fun prepareKey(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key repeats every 7 chars and is mixed with the seed. For example, index 9 uses
            // 40, and 9 xor 40 gives 33.
            val xorValue = when (index % 7) {
                0 -> 114
                1 -> 66
                2 -> 40
                3 -> 77
                4 -> 116
                5 -> 49
                else -> 88
            }
            chars[index] = (chars[index].code xor (seed xor xorValue)).toChar()
        }
        return String(chars).intern()
    }
}
