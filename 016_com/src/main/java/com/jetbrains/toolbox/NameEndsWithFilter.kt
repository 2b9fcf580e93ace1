/*
 * Accepts file names by how they end, comparing each name with one string decoded when the object
 * loads. The decoder splits a packed string into length-prefixed chunks. It XORs every character
 * with a fixed key combined with a position mask and stores the results in order, and accept reads
 * the second of them.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object NameEndsWithFilter : FilenameFilter {
    // Strings are kept encoded and decoded once when the class loads.
    private val strings: Array<String> = decodeStrings()

    override fun accept(dir: File?, name: String): Boolean {
        // The dir argument is ignored, so only the bare name decides, and the match is
        // case-sensitive.
        return name.endsWith(strings[1])
    }

    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        var chunkLength = '\u0004'.code
        var index = 0
        while (true) {
            decoded[count++] = decode(82, prepare(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= encoded.length) {
                break
            }
            // The character after each chunk gives, by its code, the length of the next chunk.
            chunkLength = encoded[index].code
            index++
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // One-character chunks get an extra XOR with 0x25 before the positional pass.
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 67
                1 -> 73
                2 -> 61
                3 -> 76
                4 -> 21
                5 -> 93
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
