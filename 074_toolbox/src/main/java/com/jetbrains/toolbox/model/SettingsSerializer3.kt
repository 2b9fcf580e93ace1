/*
 * Converts FilterState to and from a four-element structure for kotlinx.serialization. The
 * elements are a nullable string, a Payload, nullable Options and a list of strings, and each is
 * read with its own child serializer. Writing wraps FilterState.writeSelf between beginStructure
 * and endStructure. Reading fills local variables and then passes them, along with a bitmask of
 * the elements present, to the FilterState constructor. Element names come from a private string
 * table, which must be filled before init builds the descriptor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object SettingsSerializer3 : GeneratedSerializer<FilterState> {

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: FilterState) {
        val composite = encoder.beginStructure(descriptor)
        FilterState.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FilterState {
        val desc = descriptor
        // Each element sets its own bit in seen: 1, 2, 4 and 8 for indices 0 to 3. Input holding
        // only elements 0 and 3 ends with seen = 9.
        var seen = 0
        var str: String? = null
        var payload: Payload? = null
        var options: Options? = null
        var list: List<String>? = null
        val composite: CompositeDecoder = decoder.beginStructure(desc)
        // In sequential mode, all four elements are read in index order and seen becomes
        // Int.MAX_VALUE, with every bit set.
        if (composite.decodeSequentially()) {
            str = composite.decodeNullableSerializableElement(desc, 0, StringSerializer)
            payload = composite.decodeSerializableElement(desc, 1, PayloadSerializer)
            options = composite.decodeNullableSerializableElement(desc, 2, OptionsSerializer)
            list = composite.decodeSerializableElement(desc, 3, ArrayListSerializer(StringSerializer))
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // A returned -1 ends the loop and unknown indices throw UnknownFieldException.
                // Elements never read keep their null starting value.
                val index = composite.decodeElementIndex(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // The value decoded so far goes in as previousValue, so a repeated element
                        // is handed the earlier result rather than starting fresh.
                        str = composite.decodeNullableSerializableElement(desc, 0, StringSerializer, str)
                        seen = seen or 1
                    }
                    1 -> {
                        payload = composite.decodeSerializableElement(desc, 1, PayloadSerializer, payload)
                        seen = seen or 2
                    }
                    2 -> {
                        options = composite.decodeNullableSerializableElement(desc, 2, OptionsSerializer, options)
                        seen = seen or 4
                    }
                    3 -> {
                        list = composite.decodeSerializableElement(desc, 3, ArrayListSerializer(StringSerializer), list)
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(desc)
        // Unread elements reach the constructor as null, and seen tells which of them were absent
        // from the input.
        return FilterState(seen, str, payload, options, list, null)
    }

    /**
     * The order matches element indices 0 to 3. The nullable wrappers sit on the same elements
     * that deserialize reads with decodeNullableSerializableElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer.nullable,
            PayloadSerializer,
            OptionsSerializer.nullable,
            ArrayListSerializer(StringSerializer)
        )
    }

    // String table, stored in two parts that are decoded with different keys
    private val strings: Array<String> = run {
        // Fills eight entries from two parts, using keys 97 then 90 and first slice lengths of 5
        // then 7. Each later slice takes its length from the char just before it.
        val array = arrayOfNulls<String>(8)
        var index = 0
        var data = ""
        var dataLength = data.length
        var partLength = 5
        var position = -1
        var key = 97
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
            key = 90
            lastPart = true
        }

        @Suppress("UNCHECKED_CAST")
        array as Array<String>
    }

    init {
        // All four elements are optional. The addElement order decides which table entry names
        // each of the indices 0, 1, 2 and 3.
        descriptor = PluginGeneratedSerialDescriptor(strings[7], this, 4).apply {
            addElement(strings[2], true)
            addElement(strings[4], true)
            addElement(strings[1], true)
            addElement(strings[3], true)
        }
    }

    private fun toXorChars(s: String): CharArray {
        val data = s.toCharArray()
        // Only a one-char slice gets this extra XOR with 0x7f before the positional pass.
        if (data.size < 2) data[0] = (data[0].toInt() xor 0x7f).toChar()
        return data
    }

    /**
     * XORs each char with key xor a constant picked by index modulo 7, then interns the result so
     * that equal entries share one String instance.
     */
    private fun xorString(key: Int, encrypted: CharArray): String {
        for (i in encrypted.indices) {
            val k = when (i % 7) {
                0 -> 0x10
                1 -> 0x5F
                2 -> 0x3F
                3 -> 0x12
                4 -> 0x77
                5 -> 0x12
                6 -> 0x7F
                else -> throw Error("Not implemented")
            }

            encrypted[i] = (encrypted[i].toInt() xor (key xor k)).toChar()
        }
        return String(encrypted).intern()
    }
}
