/*
 * Accepts only regular files whose name ends with the second entry of its own string table. That
 * table is decoded once when the object is initialised, using the same chunk walk and XOR scheme
 * as the other helpers but with its own key and masks. accept is the only entry point, and it
 * reads the table, which is already built by the time the object is used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

private object SuffixFileFilter : FileFilter {
    /**
     * Directories and other non-regular entries fail the isFile check before the name is tested.
     */
    override fun accept(f: File): Boolean = f.isFile && f.name.endsWith(strings[1])

    // Encoded string table, decoded once when the object is initialised.
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(2)
        // A single pass with key 88 fills both slots; its returned count is not needed.
        decodeSegment("", 6, 88, decoded, 0)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    /**
     * The first chunk is firstLength chars long, and each later chunk's length is the code of the
     * char that precedes it.
     */
    private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var offset = -1
        while (true) {
            offset++
            target[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) {
                return count
            }
            chunkLength = data[offset].code
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-char chunk has that char XORed with 7 before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For index 4 the mask is 30, so with key 88 the char is XORed with 88 xor 30 = 70.
            val mask = when (index % 7) {
                0 -> 68
                1 -> 77
                2 -> 94
                3 -> 15
                4 -> 30
                5 -> 116
                else -> 7
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
