/*
 * Holds an SSLSocketFactory together with a FallbackTrustManager as a value type. equals and
 * hashCode both use exactly these two fields, so instances built from equal factory and manager
 * objects compare equal and hash alike. toString joins both fields with decoded literals.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSettings(
    val socketFactory: SSLSocketFactory,
    val settings: FallbackTrustManager,
) {
    override fun toString(): String {
        // Joins decoded literal 3, the factory, decoded literal 1 and the settings, in that order.
        return "${STRINGS[3]}$socketFactory${STRINGS[1]}$settings"
    }

    override fun hashCode(): Int {
        var result = socketFactory.hashCode()
        // Combines with the usual multiplier of 31, so a factory hash of 2 and a settings hash of
        // 3 give 31*2+3 = 65. It uses the same fields as equals, which keeps the hashes of equal
        // objects equal.
        result = 31 * result + settings.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SslSettings) return false

        // Fields are compared with their own equals, so equality depends on how SSLSocketFactory
        // and FallbackTrustManager define it.
        if (socketFactory != other.socketFactory) return false
        if (settings != other.settings) return false

        return true
    }

    private companion object {
        // Strings are kept encoded and decoded once when the class loads.
        private val STRINGS: Array<String> = decodeStrings(4, "", 12, 20, "", 13, 75)

        private fun decodeStrings(
            count: Int,
            first: String, firstLength: Int, firstKey: Int,
            second: String, secondLength: Int, secondKey: Int,
        ): Array<String> {
            val result = arrayOfNulls<String>(count)
            var index = 0
            for ((data, initialLength, key) in listOf(
                Triple(first, firstLength, firstKey),
                Triple(second, secondLength, secondKey),
            )) {
                var chunkLength = initialLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, data.substring(position, position + chunkLength))
                    position += chunkLength
                    if (position >= data.length) break
                    // Each further chunk is preceded by its length.
                    chunkLength = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-char chunk gets an extra XOR with 0x50 before the cyclic masks.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x50).toChar()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 61
                    2 -> 40
                    3 -> 81
                    4 -> 114
                    5 -> 115
                    else -> 80
                }
                // With key 20, the first char of each group of seven is XORed with 20 xor 18 = 6.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
