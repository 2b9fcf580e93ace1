/*
 * Holds a FeedItem together with a Long timestamp and supplies what its serializer needs.
 * writeSelf emits the two elements, and a marker-taking constructor rebuilds an instance from
 * decoded values plus a bitmask of the elements that arrived. The missing-field messages and the
 * toString labels come from a string table that is decoded when the companion loads.
 */
package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
class TimedFeedItem {
    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Writes the properties of [obj] to [output] as the elements of [serialDesc].
         */
        @JvmStatic fun writeSelf(obj: TimedFeedItem, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 and 1 must match the element order in TimedFeedItemSerializer's
            // descriptor, and the item is written through LicenseSerializers.
            output.encodeSerializableElement(serialDesc, 0, LicenseSerializers, obj.item)
            output.encodeLongElement(serialDesc, 1, obj.timestamp)
        }

        // Unpacks the encoded string table
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(8)
            // The second unpack call appends at the index returned by the first.
            val count = unpack("", 9, 106, table, 0)
            unpack("", 8, 83, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Cuts data into chunks, the first firstLength chars long and each later one preceded by a
         * char whose code is its length, and returns the next free table index.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[count++] = decode(key, data.substring(offset, offset + length))
                offset += length
                if (offset >= data.length) {
                    return count
                }
                length = data[offset].code
                offset++
            }
        }

        /**
         * The mask depends on index % 7, so index 7 reuses mask 43, and a one-char input is XORed
         * with 0x2b first.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 43
                    1 -> 64
                    2 -> 22
                    3 -> 29
                    4 -> 101
                    5 -> 76
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    @SerialName("feed_item")
    val item: FeedItem
    val timestamp: Long
    constructor(item: FeedItem, timestamp: Long) {
        this.item = item
        this.timestamp = timestamp
    }
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
    constructor(
        seen1: Int,
        item: FeedItem?,
        timestamp: Long,
        serializationConstructorMarker: SerializationConstructorMarker?) {
            // Bit 1 of seen1 marks the item and bit 2 the timestamp, and both are required: seen1
            // = 2 throws for the item before the timestamp is checked, while Int.MAX_VALUE passes
            // both checks.
            if (seen1 and 1 == 0) {
                throw MissingFieldException(strings[0])
            }
            // If the bit is set but item is null, !! throws NullPointerException.
            this.item = item!!
            if (seen1 and 2 == 0) {
                throw MissingFieldException(strings[1])
            }
            this.timestamp = timestamp
     }

    override fun equals(other: Any?): Boolean =
        this === other || (other is TimedFeedItem && item == other.item && timestamp == other.timestamp)
    /**
     * Combines the same two fields that equals compares, using the multiplier 31.
     */
    override fun hashCode(): Int =
        item.hashCode() * 31 + timestamp.hashCode()
    /**
     * The labels around the two values come from the decoded string table.
     */
    override fun toString(): String =
        "${strings[7]}$item${strings[4]}$timestamp"
}
