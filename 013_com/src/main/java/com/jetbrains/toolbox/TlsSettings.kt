/*
 * Pairs an SSL socket factory with a FallbackTrustManager in a data class, so equality and hash
 * follow those two values. toString joins two decoded labels with the fields. The labels come from
 * a four-entry table that the companion decodes on initialization from two encoded blocks, each
 * with its own first chunk length and key.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

data class TlsSettings
/**
 * Creates a new TlsSettings instance.
 *
 * @param socketFactory the socket factory
 * @param trustManager the trust manager
 */(
    val socketFactory: SSLSocketFactory,
    val trustManager: FallbackTrustManager
) {

    override fun toString(): String {
        return strings[1] +
                socketFactory +
                strings[3] +
                trustManager + ""
    }

    companion object {
        // Decodes the string table from two blocks, each with its own key;
        // every entry after the first of a block is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 13
            var offset = -1
            var key = 45
            var secondBlock = false
            while (true) {
                offset++
                result[index++] = decrypt(key, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                } else if (!secondBlock) {
                    encoded = ""
                    length = encoded.length
                    chunkLength = 12
                    offset = -1
                    key = 62
                    secondBlock = true
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A single-character chunk gets an extra XOR with 0x55 before decrypt applies the
            // per-position mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decrypt(
            key: Int,
            chars: CharArray
        ): String {
            for (n in chars.indices) {
                val mask = when (n % 7) {
                    0 -> 12
                    1 -> 47
                    2 -> 84
                    3 -> 114
                    4 -> 45
                    5 -> 40
                    else -> 85
                }
                // Each character is XORed with key xor mask, so in the first block index 0 uses 45
                // xor 12 = 33; running it twice restores the input.
                chars[n] = (chars[n].code
                        xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
