/*
 * Encodes and decodes Label as a four-element structure. Element 0 is a list handled by
 * ArrayListSerializer(J7.b), and elements 1 to 3 are JsonObject values. Init fills an eight-entry
 * string table and adds entries 6, 2, 1 and 0 to the descriptor in that order, which fixes element
 * indices 0 to 3. serialize delegates to Label.writeSelf inside one structure. deserialize reads
 * elements in the order the decoder reports them and passes them, with a four-bit seen mask, to
 * Label's six-argument constructor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import c.b.d.J7
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object PayloadSerializer3 : GeneratedSerializer<Label> {
    private val stringTable: Array<String>
    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    init {
        // Decodes two segments of length-prefixed chunks into the string table
        val array = arrayOfNulls<String>(8)
        var i = 0
        var s = ""
        var strLen = s.length
        var ch: Char = '\u0007'
        var position = -1
        var shift = 117
        var secondPart = false
        while (true) {
            position++
            array[i++] = decode(shift, prepare(s.substring(position, position + ch.code)))
            position += ch.code
            if (position < strLen) {
                ch = s[position]
                continue
            }
            if (secondPart) {
                break
            }
            s = ""
            strLen = s.length
            ch = '\b'
            position = -1
            shift = 65
            secondPart = true
        }

        stringTable = array as Array<String>
        // The structure's name comes from entry 3. All four elements are optional, so any subset
        // may be absent from the input.
        descriptor = PluginGeneratedSerialDescriptor(stringTable[3], this, 4).also {
            it.addElement(stringTable[6], true)
            it.addElement(stringTable[2], true)
            it.addElement(stringTable[1], true)
            it.addElement(stringTable[0], true)
        }
    }

    override fun serialize(encoder: Encoder, value: Label) {
        val output = encoder.beginStructure(descriptor)
        Label.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Label {
        // The result is only compared with null, to decide between reading one element per index
        // and falling through.
        val array = Item.baseSettings()
        val descriptor = this.descriptor
        val input = decoder.beginStructure(descriptor)
        var unknownFields = 0
        var value: Any? = null
        var value2: Any? = null
        var value3: Any? = null
        var value4: Any? = null
        var finished = false
        // A sequential read takes all four elements in descriptor order, with no
        // decodeElementIndex calls.
        if (input.decodeSequentially()) {
            value = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(J7.b))
            value2 = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer)
            value3 = input.decodeSerializableElement(descriptor, 2, JsonObjectSerializer)
            value4 = input.decodeSerializableElement(descriptor, 3, JsonObjectSerializer)
            unknownFields = Int.MAX_VALUE
            finished = array != null
        }
        if (!finished) {
            loop@ while (true) {
                val index = input.decodeElementIndex(descriptor)
                // Without the settings array, decoding falls through to the following elements
                val first = when (index) {
                    -1 -> break@loop
                    0 -> {
                        value = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(J7.b), value)
                        unknownFields = unknownFields or 1
                        if (array != null) {
                            continue@loop
                        }
                        // With a null array, case 0 yields 1, so the blocks below go on to read
                        // elements 1, 2 and 3 in turn. For example, index 0 then reads all four
                        // elements and ends with a mask of 1|2|4|8 = 15.
                        1
                    }
                    // Indices 1 to 3 start the chain at their own block, so index 2 skips the
                    // element 1 block.
                    1, 2, 3 -> index
                    else -> throw UnknownFieldException(index)
                }
                if (first <= 1) {
                    value2 = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, value2)
                    unknownFields = unknownFields or 2
                    // With a non-null array, each block reads exactly one element and then goes
                    // back to decodeElementIndex.
                    if (array != null) {
                        continue@loop
                    }
                }
                if (first <= 2) {
                    value3 = input.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, value3)
                    unknownFields = unknownFields or 4
                    if (array != null) {
                        continue@loop
                    }
                }
                // This is reached for index 3, or by falling through from an earlier block when
                // array is null.
                value4 = input.decodeSerializableElement(descriptor, 3, JsonObjectSerializer, value4)
                // Bits 1, 2, 4 and 8 mark elements 0, 1, 2 and 3, in that order.
                unknownFields = unknownFields or 8
                if (array == null) {
                    break@loop
                }
            }
        }
        input.endStructure(descriptor)
        // Elements that were not read stay null, and their bits stay clear in unknownFields.
        return Label(unknownFields, value as List<*>?, value2 as JsonObject?, value3 as JsonObject?, value4 as JsonObject?, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order matches the descriptor indices: the list serializer first, then three
        // JsonObjectSerializer entries.
        return arrayOf(ArrayListSerializer(J7.b) as KSerializer<*>, JsonObjectSerializer as KSerializer<*>, JsonObjectSerializer as KSerializer<*>, JsonObjectSerializer as KSerializer<*>)
    }

    /**
     * A one-character chunk is XORed with 0x1a before decode.
     */
    private fun prepare(chunk: String): CharArray {
        val strChars = chunk.toCharArray()
        if (strChars.size < 2) {
            strChars[0] = (strChars[0].code xor 0x1a).toChar()
        }
        return strChars
    }

    /**
     * The mask is shift xor the table value at index % 7. For example, shift 117 at index 0 gives
     * 117 xor 115 = 6.
     */
    private fun decode(shift: Int, strChars: CharArray): String {
        for (index in strChars.indices) {
            val xorValue = when (index % 7) {
                0 -> 115
                1 -> 23
                2 -> 70
                3 -> 40
                4 -> 39
                5 -> 52
                else -> 26
            }
            strChars[index] = (strChars[index].code xor (shift xor xorValue)).toChar()
        }
        return String(strChars).intern()
    }
}
