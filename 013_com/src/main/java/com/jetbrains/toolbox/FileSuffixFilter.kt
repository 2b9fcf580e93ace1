/*
 * Accepts a file when its name ends with the first entry of a string table, which the object
 * decodes once on initialization by splitting length-prefixed chunks and XOR-ing each character
 * with a key combined with a mask that repeats every seven positions.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileSuffixFilter : FileFilter {

    override fun accept(f: File): Boolean {
        // Only the name is tested, case-sensitively, so a directory whose name has the suffix
        // passes too.
        return f.name.endsWith(strings[0])
    }

    // Decodes the string table; every entry after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 4
        var offset = -1
        while (true) {
            offset++
            result[index++] = decrypt(89, toChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            // The character right after a chunk gives the next chunk's length, and the offset++ at
            // the loop's top skips over it.
            chunkLength = encoded[offset].code
        }
        result as Array<String>
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (n in chars.indices) {
            val mask = when (n % 7) {
                0 -> 77
                1 -> 35
                2 -> 16
                3 -> 88
                4 -> 89
                5 -> 73
                else -> 33
            }
            chars[n] = (chars[n].code
                    xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
