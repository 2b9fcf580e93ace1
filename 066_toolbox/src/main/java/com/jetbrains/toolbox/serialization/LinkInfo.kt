/*
 * Holds a pair of strings as a serializable value and supplies the hooks its serializer calls.
 * Reading goes through the four-argument constructor, which receives a bitmask of the properties
 * that were found. Writing goes through writeSelf while the serializer holds an open structure.
 * The companion fills a private string table once, when it is initialized, and both toString and
 * the missing-field error take their text from that table.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
public data class LinkInfo(
    public val first: String,
    public val second: String = ""
) {
    // Used during deserialization; bits of seen1 mark which properties were read
    public constructor(
        seen1: Int,
        first: String?,
        second: String?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[2]) else first!!,
        if ((seen1 and 2) != 0) second!! else ""
    )

    /**
     * Joins table entry 1, first, table entry 0 and second, in that order.
     */
    override fun toString(): String =
        StringBuilder().run {
            append(strings[1])
            append(first)
            append(strings[0])
            append(second)
            append("")
            toString()
        }

    public companion object {
        @JvmStatic
        public fun writeSelf(
            self: LinkInfo,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // Element 0 is always written, because the constructor rejects input that lacks it.
            output.encodeStringElement(serialDesc, 0, self.first)
            // second is left out when it equals its default, unless the format asks for defaults.
            // Reading that output back leaves bit 2 of seen1 clear, so the constructor restores
            // the default.
            if (self.second != "" || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeStringElement(serialDesc, 1, self.second)
            }
        }

        /**
         * Only a one-character input is changed here, with a fixed key. Longer inputs pass through
         * unchanged for decryptString.
         */
        private fun xorDecodeChars(enc: String): CharArray {
            val toCharArray = enc.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 55).toChar()
            }
            return toCharArray
        }

        /**
         * The mask repeats every seven positions, so index 9 uses the same mask as index 2, and
         * each mask is combined with xorKey. Interning lets equal results share one instance.
         */
        private fun decryptString(xorKey: Int, toCharArray: CharArray): String {
            for (index in toCharArray.indices) {
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 39
                    2 -> 127
                    3 -> 32
                    4 -> 25
                    5 -> 104
                    else -> 55
                }
                toCharArray[index] = (toCharArray[index].code xor (xorKey xor mask)).toChar()
            }
            return String(toCharArray).intern()
        }

        private val strings: Array<String>

        init {
            // Each entry after the first is preceded by its length; the table is stored in two parts with different keys
            val decoded = arrayOfNulls<String>(6)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 7
            var position = -1
            var xorKey = 16
            var lastPart = false
            // Each pass skips the length character, decodes one chunk into the next slot and, if
            // text remains, reads the next chunk length. When the first part ends, the loop
            // switches once to the second part, which has its own start length and key.
            while (true) {
                position++
                decoded[index++] = decryptString(xorKey, xorDecodeChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                encoded = ""
                length = encoded.length
                chunkLength = 6
                position = -1
                xorKey = 33
            }

            strings = decoded as Array<String>
        }
    }
}
