/*
 * Limits messages to 255 characters. Longer messages keep their first 252 characters, with
 * labels[2] appended. The companion decodes labels once, with key 29 and its own mask cycle, using
 * the same chunked XOR scheme as the other label tables.
 */
package com.jetbrains.toolbox

class MessageTruncator {
    fun truncate(message: String): String {
        // A 300-character message becomes its first 252 characters plus labels[2]. A message of
        // exactly 255 characters is returned unchanged.
        if (message.length > 255) {
            return StringBuilder().apply {
                append(message.substring(0, 252))
                append(labels[2])
            }.toString()
        }
        return message
    }

    companion object {
        private val labels: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            // The first chunk has a fixed length; every later chunk is prefixed by its length
            var length = 50
            var pos = 0
            while (true) {
                // decoded has three slots, so at most three chunks can be stored.
                decoded[index++] = xorDecode(29, toXorChars(encoded.substring(pos, pos + length)))
                pos += length
                if (pos >= encoded.length) break
                length = encoded[pos].code
                pos++
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Chunks of a single character get an extra XOR with 0x43.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // At position 3 the mask is 25, so with key 29 the character is XORed with 29 xor
                // 25 = 4.
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 51
                    2 -> 52
                    3 -> 25
                    4 -> 66
                    5 -> 64
                    else -> 67
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
