/*
 * Wraps a list of ChannelOption values as a serializable value whose equality and hash depend only
 * on that list. ItemListSerializer writes it through the static write and rebuilds it through the
 * marker constructor. The companion fills a string table once by unpacking length-prefixed blobs
 * and XOR-decoding each entry. The marker constructor and toString both read that table.
 */
package com.jetbrains.toolbox

import c.b.MissingFieldException
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import com.jetbrains.toolbox.model.ChannelOption
import com.jetbrains.toolbox.model.ItemSerializers

@Serializable
public class ItemList(private val items: List<ChannelOption>) {
    // Used by ItemListSerializer; bit 0 of seen1 tells whether the items element was read
    public constructor(
        seen1: Int,
        items: List<ChannelOption>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(if ((seen1 and 1) == 0) throw MissingFieldException(strings[4]) else items!!)

    override public fun toString(): String = strings[3] + items + ""

    override public fun hashCode(): Int = items.hashCode()

    override public operator fun equals(other: Any?): Boolean =
        (this === other) ||
        (other is ItemList) &&
        (this.items == other.items)

    public companion object {
        // The two unpack calls together must fill all six slots, since the cast below treats the
        // array as holding no nulls.
        private val strings: Array<String> = arrayOfNulls<String>(6).let { table ->
            val count = table.unpack(0, "", 10, 87)
            // This call starts at the index the first one returned; for example, if the first blob
            // yields four entries, this one fills slots 4 and 5.
            table.unpack(count, "", 6, 116)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Each entry of the blob is a length char followed by that many enciphered chars
        private fun Array<String?>.unpack(start: Int, blob: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                this[count++] = blob.substring(offset, offset + length).decode(key)
                offset += length
                if (offset >= blob.length) return count
                length = blob[offset].code
                offset++
            }
        }

        private fun String.decode(key: Int): String {
            val chars = toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xa).toChar()
            for (index in chars.indices) {
                // The mask repeats every seven chars; for example, index 9 gives 9 % 7 = 2, so
                // mask 90 is used, and each char is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 58
                    2 -> 90
                    3 -> 100
                    4 -> 58
                    5 -> 10
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        public fun write(objectToSerialize: ItemList, encoder: CompositeEncoder, serialDesc: SerialDescriptor): Unit {
            // The list is the only element, index 0, and uses the same list serializer that
            // childSerializers reports.
            encoder.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(ItemSerializers), objectToSerialize.items)
        }
    }
}
