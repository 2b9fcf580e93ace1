/*
 * Converts ErrorReport to and from a structure of two booleans for kotlinx.serialization. Writing
 * opens a structure and lets ErrorReport.writeSelf emit the fields. Reading either takes both
 * booleans in order or loops over element indices, noting in a bitmask which ones arrived. The
 * element names come from a private string table, and init needs that table filled before it
 * builds the descriptor, so strings has to stay declared above init.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object FlagPairSerializer : GeneratedSerializer<ErrorReport> {

    /**
     * Assigned once in init, where both elements are marked optional, so either one may be absent
     * from the input.
     */
    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: ErrorReport) {
        val composite = encoder.beginStructure(descriptor)
        ErrorReport.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ErrorReport {
        var first: Boolean
        var second: Boolean
        val composite: CompositeDecoder
        val seen: Int
        val desc = descriptor
        composite = decoder.beginStructure(desc)

        // When the format promises every element in index order, both are read directly and the
        // presence mask gets every bit set through Int.MAX_VALUE.
        if (composite.decodeSequentially()) {
            first = composite.decodeBooleanElement(desc, 0)
            second = composite.decodeBooleanElement(desc, 1)
            seen = Int.MAX_VALUE
        } else {
            second = false
            first = false

            // Bit 1 records element 0 and bit 2 records element 1. For input holding only element
            // 1, the loop ends with mask = 2 and first keeps its default false.
            var mask = 0

            loop@ while (true) {
                // A returned -1 means the structure is exhausted and ends the loop; any index
                // other than 0 or 1 throws UnknownFieldException.
                val index = composite.decodeElementIndex(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        first = composite.decodeBooleanElement(desc, 0)
                        mask = mask or 1
                    }
                    1 -> {
                        second = composite.decodeBooleanElement(desc, 1)
                        mask = mask or 2
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
            seen = mask
        }
        composite.endStructure(desc)

        // The mask is passed as the first constructor argument, so ErrorReport learns which fields
        // were actually read.
        return ErrorReport(seen, first, second, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(BooleanSerializer, BooleanSerializer)
    }

    // String table, stored in two parts that are decoded with different keys
    private val strings: Array<String> = run {
        // Each part starts with a slice of preset length. Every later slice takes its length from
        // the char code just before it, which position++ steps over. When the first part runs out,
        // the second is read with its own key and start length, and then the loop stops.
        val array = arrayOfNulls<String>(6)
        var index = 0
        var data = ""
        var dataLength = data.length
        var partLength = 7
        var position = -1
        var key = 104
        var lastPart = false

        while (true) {
            position++
            array[index++] = xorString(key, toXorChars(data.substring(position, position + partLength)))
            position += partLength
            if (position < dataLength) {
                partLength = data[position].code
                continue
            }
            if (lastPart) {
                break
            }
            data = ""
            dataLength = data.length
            partLength = 24
            position = -1
            key = 117
            lastPart = true
        }

        @Suppress("UNCHECKED_CAST")
        array as Array<String>
    }

    /**
     * The addElement order fixes which table entries name element indices 0 and 1, the indices
     * deserialize uses.
     */
    init {
        descriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
            addElement(strings[4], true)
            addElement(strings[5], true)
        }
    }

    private fun toXorChars(s: String): CharArray {
        val data = s.toCharArray()
        if (data.size < 2) data[0] = (data[0].toInt() xor 0x40).toChar()
        return data
    }

    /**
     * XORs each char with key xor one of seven constants chosen by index modulo 7, so index 8
     * reuses the constant for index 1. The result is interned.
     */
    private fun xorString(key: Int, encrypted: CharArray): String {
        for (i in encrypted.indices) {
            val k = when (i % 7) {
                0 -> 0x25 // 37
                1 -> 0x2F // 47
                2 -> 0x2B // 43
                3 -> 0x5D // 93
                4 -> 0x53 // 83
                5 -> 0x19 // 25
                6 -> 0x40 // 64
                else -> throw Error("Not implemented")
            }
            encrypted[i] = (encrypted[i].toInt() xor (key xor k)).toChar()
        }
        return String(encrypted).intern()
    }
}
