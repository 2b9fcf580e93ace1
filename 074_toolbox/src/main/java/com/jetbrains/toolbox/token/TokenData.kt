/*
 * Serializable pair of type and token_type strings. Its companion keeps a shared enabled flag and
 * a default instance whose values come from a string table decoded once, when the companion
 * initializes.
 */
package com.jetbrains.toolbox.token

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenData(@SerialName("type") val type: String, @SerialName("token_type") val tokenType: String) {
    companion object {
        private var enabled = true

        /**
         * Declared before defaultInstance because companion properties initialize in order, and
         * defaultInstance indexes this array.
         */
        private val strings: Array<String> = decodeStrings()
        val isEnabled get() = enabled
        val isNotEnabled get() = !isEnabled

        val defaultInstance = TokenData(strings[2], strings[8])

        /**
         * Not synchronized; the new value is what isEnabled and isNotEnabled report to all
         * callers.
         */
        fun setEnabled(e: Boolean) {
            enabled = e
        }

        /** Unpacks the encoded string table, stored as two length-prefixed segments. */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 6
            var index = -1
            var key = 78
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(source.substring(index, index + chunk)))
                index += chunk
                // If input remains, the character at index sets the next chunk length; otherwise
                // the segment is finished.
                if (index < length) {
                    chunk = source[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // Moves to the second segment with its own key and first chunk length; lastSegment
                // ends the loop after this segment.
                source = ""
                length = source.length
                chunk = 10
                index = -1
                key = 55
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x40 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and each char is XORed with key XOR
                // mask.
                val mask = when (i % 7) {
                    0 -> 76
                    1 -> 58
                    2 -> 93
                    3 -> 100
                    4 -> 76
                    5 -> 1
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
