/*
 * Maps Mode values to and from enum indices for kotlinx.serialization. It writes a value's ordinal
 * and reads an index back as an ordinal into Mode.values(). The enum descriptor lists nine entry
 * names taken from a private string table. The init block needs that table filled first, so the
 * table is declared above it.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object ModeEnumSerializer : GeneratedSerializer<Mode> {

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: Mode) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): Mode {
        // The decoded index is used directly as an ordinal, so the nine addElement calls in init
        // must follow the declaration order of Mode.
        return Mode.values()[decoder.decodeEnum(descriptor)]
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Enum constants have no nested elements, so the array of child serializers is empty.
        return emptyArray<KSerializer<*>>()
    }

    // String table, stored in two parts that are decoded with different keys
    private val strings: Array<String> = run {
        // Builds thirteen entries. The first part starts with a two-char slice under key 69 and
        // the second with a seven-char slice under key 104; every other slice takes its length
        // from the char before it.
        val array = arrayOfNulls<String>(13)
        var index = 0
        var data = ""
        var dataLength = data.length
        var partLength = 2
        var position = -1
        var key = 69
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
            partLength = 7
            position = -1
            key = 104
            lastPart = true
        }

        @Suppress("UNCHECKED_CAST")
        array as Array<String>
    }

    init {
        descriptor = EnumDescriptor(strings[5], 9).apply {
            addElement(strings[7], false)
            addElement(strings[3], false)
            addElement(strings[4], false)
            addElement(strings[10], false)
            addElement(strings[8], false)
            addElement(strings[9], false)
            addElement(strings[0], false)
            addElement(strings[12], false)
            addElement(strings[6], false)
        }
    }

    private fun toXorChars(s: String): CharArray {
        val data = s.toCharArray()
        // Only a one-char slice gets this extra XOR with 0x74, which comes before the positional
        // XOR in xorString.
        if (data.size < 2) data[0] = (data[0].toInt() xor 0x74).toChar()
        return data
    }

    private fun xorString(key: Int, encrypted: CharArray): String {
        for (i in encrypted.indices) {
            val k = when (i % 7) {
                0 -> 0x07 // 7
                1 -> 0x02
                2 -> 0x54
                3 -> 0x5A
                4 -> 0x2A
                5 -> 0x7D
                6 -> 0x74

                else -> throw Error("Not implemented")
            }

            // The mask is key xor the constant for index modulo 7, so chars seven places apart use
            // the same mask.
            encrypted[i] = (encrypted[i].toInt() xor (key xor k)).toChar()
        }
        return String(encrypted).intern()
    }
}
