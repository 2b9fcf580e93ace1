/*
 * Accepts entries whose name starts with the first table string and that exist as directories
 * inside dir.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object PrefixDirectoryFilter: FilenameFilter {
    // string table, decoded from length-prefixed chunks
    private val decodedStrings: Array<String> = run {
        val encoded = ""
        val result = arrayOfNulls<String>(3)
        var count = 0
        var chunkLength = '\u0004'.code
        var pos = -1
        while (true) {
            pos++
            result[count++] = decode(125, unmask(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                break
            }
            chunkLength = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    /**
     * The prefix test runs first, so the filesystem is only queried for matching names.
     */
    override fun accept(dir: File, name: String): Boolean = name.startsWith(decodedStrings[0]) && File(dir, name).isDirectory

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk gets one more XOR with a fixed value before the cycle is applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 6).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Each character is XORed with the key combined with a mask that cycles every seven
        // positions, so index 8 uses the same mask as index 1.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 30
                1 -> 70
                2 -> 120
                3 -> 22
                4 -> 35
                5 -> 19
                else -> 6
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
