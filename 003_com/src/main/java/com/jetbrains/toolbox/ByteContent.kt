/*
 * Pairs a raw byte array with a MIME type string and carries nothing else. Its companion decodes a
 * two-entry string table when the class is initialized, reading from one source string. Each chunk
 * is XORed with the fixed key 14 combined with a seven-step position cycle.
 */
package com.jetbrains.toolbox

class ByteContent(
    val data: ByteArray,
    val mimeType: String,
) {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val length = blob.length
            var chunkLength = 4
            var offset = -1

            // Every chunk after the first is preceded by a char holding its length.
            while (true) {
                offset++
                decoded[count++] = decode(14, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // Stops once the offset reaches the end of the blob; otherwise the char at the
                // offset gives the next chunk's length.
                if (offset >= length) break
                chunkLength = blob[offset].code
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // One-char chunks are first XORed with 0x27.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For char 1 the mask applied is 14 xor 60 = 50.
                val k = when (i % 7) {
                    0 -> 119
                    1 -> 60
                    2 -> 10
                    3 -> 22
                    4 -> 123
                    5 -> 3
                    else -> 39
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
