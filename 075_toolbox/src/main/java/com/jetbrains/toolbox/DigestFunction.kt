/*
 * Computes the value that DecodedKeyCache.hashKey caches for an input: a MessageDigest over the
 * input's UTF-8 bytes, passed to FileUtils.decodeBytes and prefixed with strings[1]. The algorithm
 * name comes from strings[4], so the companion init must fill strings before apply runs. That is
 * ensured because the companion is initialised when the class is first used. apply hashes the
 * constructor's input rather than its parameter, and hashKey passes the same value as both.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction(val input: String) : Function<String, String> {

    /**
     * Gets a fresh MessageDigest on each call, so concurrent apply calls share no digest state.
     */
    override fun apply(s: String): String {
        val value = MessageDigest.getInstance(strings[4])
        value.update(input.toByteArray(Charsets.UTF_8))
        val hash = FileUtils.decodeBytes(value.digest())
        return strings[1]+hash
    }

    companion object {
        // Decoded string constants (decoded at runtime)
        private var strings: Array<String> = emptyArray()

        /**
         * Only a one-character array is changed, by XOR with a fixed mask; longer arrays come back
         * unchanged.
         */
        private fun toXorChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // For short strings: use chars[0] ^ 43
                chars[0] = (chars[0].code xor 43).toChar()
            }
            return chars
        }

        /**
         * Uses the same scheme as the other decoders but with its own seven position masks; for
         * example, index 7 wraps back to position 0 and uses salt xor 45.
         */
        private fun decodeString(salt: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                val position = i % 7
                val positionSalt = when (position) {
                    0 -> 45
                    1 -> 101
                    2 -> 9
                    3 -> 53
                    4 -> 42
                    5 -> 118
                    else -> 43
                }
                bytes[i] = (bytes[i].code xor (salt xor positionSalt)).toChar()
            }
            return String(bytes).intern()
        }

        /**
         * Fills five slots from length-prefixed chunks, decoding the first pass with salt 72 and
         * the second with salt 2 before assigning strings.
         */
        init {
            val encodedStrings = arrayOfNulls<String>(5)
            var index = 0

            // Each chunk is preceded by its length; the second block is decoded with another salt
            var data = ""
            var dataLength = "".length
            var chunkLength = 53
            var offset = -1
            outer@ while (true) {
                var salt = 72
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondBlock = false
                while (true) {
                    encodedStrings[index++] = decodeString(salt, toXorChars(chunk))
                    offset += chunkLength
                    if (secondBlock) {
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                        } else {
                            strings = encodedStrings as Array<String>
                            break@outer
                        }
                    } else {
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = 2
                        offset = -1
                    }
                    salt = 2
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondBlock = true
                }
            }
        }
    }
}
