/*
 * A filename filter that accepts a name only when it ends with the first entry of a string table.
 * The table is decoded once, when the object is first used, from a blob of length-prefixed chunks.
 * Each chunk is XORed with a fixed key combined with a seven-step cycle of per-position values.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFileFilter2 : FilenameFilter {
        // The blob holds length-prefixed chunks, all decoded with the same key
        private val strings: Array<String> = run {
            val blob = ""
            val result = arrayOfNulls<String>(2)
            var index = 0
            // The first chunk has a fixed length of 4. Every later length is read from the
            // character that follows the previous chunk.
            var length = 4
            var pos = -1
            while (true) {
                // This skips the length character. On the first pass it only moves pos from -1 to
                // 0.
                pos++
                result[index++] = decodeString(53, blob.substring(pos, pos + length).toXorChars())
                pos += length
                if (pos >= blob.length) break
                // The character's code is the length of the next chunk, so a chunk can be at most
                // 65535 characters long.
                length = blob[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
        private fun decodeString(n: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                // Each character is XORed with n XOR a value picked by i % 7. For example, at i =
                // 8, i % 7 is 1, so the mask is 53 xor 64 = 117.
                chars[i] = (c.code xor (n xor when (i % 7) {
                    0 -> 50
                    1 -> 64
                    2 -> 35
                    3 -> 95
                    4 -> 67
                    5 -> 79
                    else -> 107
                })).toChar()
            }
            return String(chars).intern()
        }
        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // A chunk of one character gets an extra XOR with 0x6b before the positional mask is
            // applied.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x6b).toChar()
            return chars
        }
        override fun accept(dir: File, name: String): Boolean {
            return name.endsWith(strings[0])
        }
    }
