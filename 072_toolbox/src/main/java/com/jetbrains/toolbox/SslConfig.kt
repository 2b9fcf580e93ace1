/*
 * Pairs an SSL socket factory with a PinningTrustManager as an immutable value with value-based
 * equality. equals and hashCode both combine the same two fields, so equal instances hash alike.
 * toString builds its text from labels in the companion's table, produced by the same
 * chunk-and-mask scheme with different constants.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslConfig(val socketFactory: SSLSocketFactory, val settings: PinningTrustManager) {
    override fun toString(): String {
        val strs = strs;
        // Uses table entries 0 and 2 as labels around the two fields.
        return "${strs[0]}${this.socketFactory}${strs[2]}${this.settings}" + ""
    }

    /**
     * The multiplier makes order matter; field hashes 2 and 3 give 31*2+3 = 65, while 3 and 2 give
     * 96.
     */
    override fun hashCode(): Int = 31 * socketFactory.hashCode() + settings.hashCode()
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // Also handles null, since null is not an SslConfig.
        other !is SslConfig -> false
        else -> socketFactory == other.socketFactory && settings == other.settings
    }

    companion object {
        private val strs: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Four slots, filled by two blocks in sequence.
            val decoded = arrayOfNulls<String>(4)
            val next = decodeBlock("", 22, 60, decoded, 0)
            decodeBlock("", 15, 92, decoded, next)
            return decoded as Array<String>
        }

        // Each entry is a masked chunk; every chunk after the first is preceded by its length as a character.
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // Each chunk goes through prepare and unmask before it is stored.
                target[count++] = unmask(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                // The separator character's code gives the next chunk's length.
                length = blob[index].code
                index++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get the extra xor with 0x41.
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 81
                    2 -> 74
                    3 -> 76
                    4 -> 79
                    5 -> 45
                    else -> 65
                }
                // With key 60, position 0 uses 60 xor 62 = 2 as the effective mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
