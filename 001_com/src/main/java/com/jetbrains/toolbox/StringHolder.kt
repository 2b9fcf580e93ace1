/*
 * Builds the File for an installed tool that sits directly in its channel's directory, named by
 * the first of two decoded constants. The companion fills those constants once, on first use, with
 * decodeInto splitting the literal into chunks, prepare adjusting single-char chunks and decode
 * xoring every char.
 */
package com.jetbrains.toolbox

import java.io.File

class StringHolder private constructor() {

    fun getFile(item: InstalledTool): File {
        return File(item.getChannel().getDirectory(), strings[0])
    }

    private companion object {
        private val strings: Array<String>

        init {
            val result = Array(2) { "" }
            decodeInto(result, 0, "", 10, 66)
            strings = result
        }

        // Each chunk of the encoded literal is preceded by a char holding its length
        private fun decodeInto(target: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
            var index = startIndex
            var chunkLength = firstChunkLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    // The returned index is one past the last slot written, letting a caller chain
                    // another decode into the same array.
                    return index
                }
                chunkLength = encoded[offset].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The mask cycles with period 7 over positions; with key 66, position 3 xors by 66 xor
            // 64 = 2, and position 7 wraps back to mask 94.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 64
                    2 -> 13
                    3 -> 64
                    4 -> 41
                    5 -> 10
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
