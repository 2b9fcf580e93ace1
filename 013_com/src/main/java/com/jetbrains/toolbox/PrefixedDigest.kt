/*
 * Computes a prefixed hex digest: apply hashes the constructor's prefix with the MessageDigest
 * algorithm named by table entry 4, hex-encodes the result through FileUtils.toHex and puts table
 * entry 0 in front. decodeStrings builds the table once, when the companion loads.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

class PrefixedDigest<T, R>(private val prefix: String) : Function<String, String> {
    override fun apply(s: String): String {
        val digest = MessageDigest.getInstance(strings[4])
        digest.update(prefix.toByteArray(Charsets.Zb))
        return strings[0] + FileUtils.toHex(digest.digest())
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from its two packed segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Five slots; a sixth chunk would throw ArrayIndexOutOfBoundsException, and the final
            // cast needs every slot filled.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 11
            var key = 107
            var secondPart = false
            var offset = -1
            while (true) {
                // Offset starts at -1 and steps past the length character before each read, so the
                // first chunk starts at index 0.
                offset++
                decoded[count++] = unscramble(key, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // When a segment runs out, the loop switches once to the second segment with its
                // own first length and key; running out again ends it.
                if (secondPart) {
                    break
                }
                secondPart = true
                packed = ""
                length = packed.length
                chunkLength = 2
                key = 60
                offset = -1
            }
            return decoded as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Salts repeat every seven characters, so index 8 uses the same salt as index 1.
                val salt = when (index % 7) {
                    0 -> 65
                    1 -> 74
                    2 -> 25
                    3 -> 110
                    4 -> 89
                    5 -> 30
                    else -> 48
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
