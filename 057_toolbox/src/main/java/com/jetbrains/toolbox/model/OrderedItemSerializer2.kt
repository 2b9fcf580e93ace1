/*
 * Converts OrderedItem2 to and from a two-element structure: a string name at index 0 and an int
 * order at index 1. deserialize collects the fields and records which ones it saw in a bit mask.
 * It then hands that mask to OrderedItem2's checking constructor, which throws if a field is
 * missing. serialize delegates element writing to OrderedItem2.write. The descriptor's names come
 * from a string table that is unscrambled when the object is initialized, so the table must be
 * built before the descriptor.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.Marker
import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.b.SerialDescriptor
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.GeneratedSerializer
import c.b.d.StringSerializer
import c.b.d.IntSerializer

internal object OrderedItemSerializer2 : GeneratedSerializer<OrderedItem2> {
    override fun deserialize(decoder: Decoder): OrderedItem2 {
        // A null result from ToolboxItem.markers() changes control flow: the sequential read falls
        // back to the loop, and the loop stops after the first order.
        val markers: Array<Marker>? = ToolboxItem.markers()
        var seen = 0
        var name: String? = null
        var order = 0
        val inputRecord: CompositeDecoder = decoder.beginStructure(OrderedItemSerializer2.descriptor)

        var done = false
        // In sequential mode, both elements are read in index order without asking for indices.
        if (inputRecord.decodeSequentially()) {
            name = inputRecord.decodeStringElement(OrderedItemSerializer2.descriptor, 0)
            order = inputRecord.decodeIntElement(OrderedItemSerializer2.descriptor, 1)
            // All bits set mark every field as present for the constructor's checks.
            seen = Integer.MAX_VALUE
            done = markers != null
        }
        if (!done) {
            elements@ while (true) {
                val index = inputRecord.decodeElementIndex(OrderedItemSerializer2.descriptor)
                when (index) {
                    -1 -> break@elements

                    // Reading a name sets bit 1. With markers present it fetches the next index;
                    // without markers it falls through and reads the order at once.
                    0 -> {
                        name = inputRecord.decodeStringElement(OrderedItemSerializer2.descriptor, 0)
                        seen = seen or 1
                        if (markers != null) {
                            continue@elements
                        }
                    }

                    // Index 1 falls through to the shared order read below.
                    1 -> {}

                    else -> throw UnknownFieldException(index)
                }
                order = inputRecord.decodeIntElement(OrderedItemSerializer2.descriptor, 1)
                seen = seen or 2
                // Without markers, decoding ends after one order has been read.
                if (markers == null) {
                    break@elements
                }
            }
        }

        inputRecord.endStructure(OrderedItemSerializer2.descriptor)
        // Passes the seen mask so that absent fields raise MissingFieldException rather than
        // yielding null or zero.
        return OrderedItem2(seen, name, order, null)
    }

    // String table, unscrambled once when the object is initialized
    private val strings: Array<String> = run {
        val table = Array(6) { "" }
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = 7
        var position = -1
        var key = 16
        var secondPass = false
        while (true) {
            position++
            table[count++] = unscramble(key, toScrambledChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < sourceLength) {
                chunkLength = source[position].code
            } else if (!secondPass) {
                source = ""
                sourceLength = source.length
                chunkLength = 7
                position = -1
                key = 60
                secondPass = true
            } else {
                break
            }
        }
        table
    }

    /**
     * Declares two required elements (false means not optional), matching the order of
     * childSerializers and of OrderedItem2.write.
     */
    override val descriptor: SerialDescriptor = run {
        val serialClassDesc =
            PluginGeneratedSerialDescriptor(strings[5], this, 2)
        serialClassDesc.addElement(strings[2], false)
        serialClassDesc.addElement(strings[3], false)
        serialClassDesc
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, IntSerializer)
    }

    public override fun serialize(encoder: Encoder, value: OrderedItem2) {
        val outputRecord = encoder.beginStructure(OrderedItemSerializer2.descriptor)
        OrderedItem2.write(value, outputRecord, OrderedItemSerializer2.descriptor)
        outputRecord.endStructure(OrderedItemSerializer2.descriptor)
    }

    @JvmStatic
    private fun toScrambledChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk is first XORed with '9'.
            chars[0] = (chars[0].code xor '9'.code).toChar()
        }

        return chars
    }

    @JvmStatic
    private fun unscramble(key: Int, chars: CharArray): String {
        // The mask cycles every seven characters and is XORed with the key before being applied;
        // the result is interned.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 36
                1 -> 51
                2 -> 55
                3 -> 28
                4 -> 23
                5 -> 96
                else -> 57
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }

        return String(chars).intern()
    }
}
