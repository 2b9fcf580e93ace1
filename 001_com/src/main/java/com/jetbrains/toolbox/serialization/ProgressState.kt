/*
 * Holds a four-field progress snapshot that ProgressStateSerializer reads and writes; progressId
 * is serialized under the name progress_id. The secondary constructor receives the seen-element
 * mask from deserialization and passes each field through requireSeen. requireSeen throws
 * MissingFieldException, named from the companion's string table, when that field's bit is clear.
 * write$Self encodes the fields as elements 0 to 3 in declaration order. The companion builds its
 * thirteen-entry table on first use, with the same segment-and-XOR scheme as the serializers but
 * its own keys.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
data class ProgressState(
    val active: Boolean,
    @SerialName("progress_id")
    val progressId: String,
    val title: String,
    val indeterminate : Boolean
) {
    // Used by the serializer; every bit of seen1 marks an element that was read.
    constructor(
        seen1: Int,
        active: Boolean,
        progressId: String?,
        title: String?,
        indeterminate: Boolean,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        requireSeen(seen1, 1, 3, active),
        requireSeen(seen1, 2, 6, progressId) as String,
        requireSeen(seen1, 4, 1, title) as String,
        requireSeen(seen1, 8, 10, indeterminate)
    )

    /**
     * Takes the labels before each field from table entries 0, 8, 12 and 4, so reordering the
     * table changes this output.
     */
    override fun toString(): String {
        return StringBuilder().append(strings[0]).append(active).append(strings[8]).append(progressId)
            .append(strings[12]).append(title).append(strings[4]).append(indeterminate)
            .append("").toString()
    }

    /**
     * Combines the fields in declaration order with multiplier 31, counting booleans as 1 or 0.
     * For example, active = true starts the result at 31 + progressId.hashCode(). It uses the same
     * four fields as the data-class equals, so equal states hash alike.
     */
    override fun hashCode(): Int {
        var result = (if (active) 1 else 0) * 31 + progressId.hashCode()
        result = result * 31 + title.hashCode()
        return result * 31 + (if (indeterminate) 1 else 0)
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            // Thirteen slots filled by two runs: the first uses key 50 and starts with a segment
            // length of 21, the second uses key 37 and starts with a length of 4.
            val decoded = arrayOfNulls<String>(13)
            var index = 0
            var packed = ""
            var packedLength = packed.length
            var segmentLength = 21
            var position = -1
            while (true) {
                position++
                decoded[index++] =
                    decryptString(50, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < packedLength) {
                    segmentLength = packed[position].code
                } else break
            }
            packed = ""
            packedLength = packed.length
            segmentLength = 4
            position = -1
            while (true) {
                position++
                decoded[index++] =
                    decryptString(37, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < packedLength) {
                    segmentLength = packed[position].code
                } else break
            }
            strings = decoded as Array<String>
        }

        /**
         * Returns value unchanged when its mask bit is set in seen1; otherwise it throws, naming
         * the field with table entry nameIndex. For example, seen1 = 0b1011 passes masks 1, 2 and
         * 8 but fails mask 4, which reports strings[1].
         */
        private fun <T> requireSeen(seen1: Int, mask: Int, nameIndex: Int, value: T): T {
            if (seen1 and mask == 0) {
                throw MissingFieldException(strings[nameIndex])
            }
            return value
        }

        @JvmStatic
        fun `write$Self`(self: ProgressState, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            self.active.let { output.encodeBooleanElement(serialDesc, 0, it) }
            self.progressId.let { output.encodeStringElement(serialDesc, 1, it) }
            self.title.let { output.encodeStringElement(serialDesc, 2, it) }
            self.indeterminate.let { output.encodeBooleanElement(serialDesc, 3, it) }
        }

        /**
         * Only a one-char segment is changed, by XORing its char with 0x43; longer segments are
         * returned as plain copies.
         */
        private fun toKeyChars(string: String): CharArray {
            val toCharArray = string.toCharArray()
            if (toCharArray.size < 2) {
                val c = toCharArray[0]
                toCharArray[0] = (c.code xor 0x43).toChar()
            }
            return toCharArray
        }

        /**
         * XORs each char with i xor k, with k chosen by position mod 7. For example, position 3
         * gives k = 44, and with i = 37 the mask is 37 xor 44 = 9.
         */
        private fun decryptString(i: Int, charArray: CharArray): String {
            val length = charArray.size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return String(charArray).intern()
                }
                val c = charArray[i2]
                var k = 67
                when (i2 % 7) {
                    0 -> k = 85
                    1 -> k = 94
                    2 -> k = 115
                    3 -> k = 44
                    4 -> k = 17
                    5 -> k = 43
                }
                charArray[i2] = (c.code xor (i xor k)).toChar()
                i2++
            }
        }
    }
}
