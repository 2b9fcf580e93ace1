/*
 * A directory filter singleton that accepts an entry only when its name starts with the second
 * string of a table built once at initialization and the entry is a directory on disk. The table
 * is filled by cutting a character sequence into length-prefixed chunks and XOR-ing each chunk's
 * characters with a fixed key and a mask that cycles every seven positions.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object DevenvDirectoryFilter : FilenameFilter {

    // Strings are stored encoded and decoded once when the object is initialized.
    private val strings: Array<String> = run {
        val encoded = ""
        val result = Array(2) { "" }
        var count = 0
        // The first chunk's length is fixed here; each later length is read from the character
        // that follows the previous chunk.
        var chunkLength = '\u0004'.code
        var offset = -1
        while (true) {
            // This skips the length character; on the first pass it moves offset from -1 to 0.
            offset++
            result[count++] = decode(47, toKeyedChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) {
                break
            }
            chunkLength = encoded[offset].code
        }
        result
    }

    override fun accept(dir: File?, name: String): Boolean {
        // The name is resolved against dir; a null dir makes File use the name on its own.
        return name.startsWith(strings[1]) && File(dir, name).isDirectory
    }

    private fun toKeyedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x14 before the shared decode step.
            chars[0] = (chars[0].code xor 0x14).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Each character is XOR-ed with key xor mask; for example, index 8 gives 8 % 7 = 1,
            // mask 16, and 47 xor 16 = 63.
            val mask = when (index % 7) {
                0 -> 73
                1 -> 16
                2 -> 18
                3 -> 110
                4 -> 84
                5 -> 93
                else -> 20
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
