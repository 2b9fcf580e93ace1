/*
 * Describes a release quality level read from JSON, where a smaller order value means better
 * quality. The name and description fall back to empty strings when absent, and the translated
 * maps fall back to empty maps. The companion object builds a fallback Default instance from a
 * string table that is decoded once, when the class is initialized.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Quality level of a release; a lower order means a better quality.
@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value")
    val order: Int,
    @SerialName("name_i18n")
    val nameTranslated: Map<String, String> = emptyMap(),
    @SerialName("description_i18n")
    val descriptionTranslated: Map<String, String> = emptyMap(),
) {

    /**
     * A zero or negative order is invalid; Default's 10000 counts as valid.
     */
    fun isValid(): Boolean {
        return order > 0
    }

    /**
     * The comparison is strict: order 1 beats 5, and two equal orders are never better than each
     * other.
     */
    fun isBetterThan(other: ApplicationQuality): Boolean {
        return order < other.order
    }

    companion object {
        // Encoded string table, decoded once when the class is initialized
        private val strings: Array<String?> = decodeStrings()

        /**
         * Default has order 10000, so any quality with a smaller order is better than it;
         * JvmStatic also exposes it to Java as a static member.
         */
        @JvmStatic
        val Default =
            ApplicationQuality("", strings[13]!!, 10000)

        /**
         * The first chunk has a fixed length; each later chunk's length is read from the character
         * just before it. Each chunk is unmasked and decoded into the next slot. When the first
         * source runs out, the loop starts once more on a second source with its own key and first
         * length, then stops.
         */
        private fun decodeStrings(): Array<String?> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 24
            var key = 105
            var offset = -1
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decode(key, unmask(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // each following chunk is prefixed by its length
                    chunkLength = source[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                source = ""
                length = source.length
                chunkLength = 7
                key = 83
                offset = -1
            }
            return result
        }

        /**
         * Only a one-character chunk gets this extra xor; longer chunks pass through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask picked by index % 7; index 9, for example,
         * uses the case-2 mask. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 77
                    2 -> 123
                    3 -> 96
                    4 -> 74
                    5 -> 125
                    else -> 100
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
