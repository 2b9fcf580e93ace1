/*
 * Encodes and decodes ItemLists as a structure of two elements, each a list handled by
 * ArrayListSerializer(ListEntrySerializer). Init fills a six-entry string table and builds the
 * descriptor from entries 1, 4 and 5. serialize wraps ItemLists.writeSelf in beginStructure and
 * endStructure. deserialize collects both lists plus a bitmask of the ones it read, and passes
 * them to the four-argument ItemLists constructor. SerializerCompanion.serializer returns this
 * object.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ListPairSerializer : GeneratedSerializer<ItemLists> {
    private val stringTable: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Decodes two segments of length-prefixed chunks into the string table
        val array = arrayOfNulls<String>(6)
        var i = 0
        var s = ""
        var strLen = s.length
        var ch: Char = '\u0007'
        var position = -1
        // The first segment uses this shift, and the second segment switches to 32.
        var shift = 51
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
            ch = '\u0005'
            position = -1
            shift = 32
            secondPart = true
        }

        stringTable = array as Array<String>
        // Both elements are added with isOptional true, so input lacking either list still
        // decodes.
        descriptor = PluginGeneratedSerialDescriptor(stringTable[1], this, 2).also {
            it.addElement(stringTable[4], true)
            it.addElement(stringTable[5], true)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: ItemLists) {
        val output = encoder.beginStructure(descriptor)
        ItemLists.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemLists {
        // The result is only compared with null, to steer the loop below.
        val array = Item.baseSettings()
        val descriptor = this.descriptor
        var unknownFields = 0
        var value: Any? = null
        var value2: Any? = null
        val input = decoder.beginStructure(descriptor)
        var finished = false
        // Sequential mode reads element 0 and then element 1 directly. Int.MAX_VALUE sets both low
        // bits along with all the others.
        if (input.decodeSequentially()) {
            value = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ListEntrySerializer))
            value2 = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ListEntrySerializer))
            unknownFields = Int.MAX_VALUE
            finished = array != null
        }
        if (!finished) {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                if (index == -1) {
                    break
                }
                // Without the settings array, decoding element 0 falls through to element 1
                if (index == 0) {
                    value = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ListEntrySerializer), value)
                    // Bit 1 marks element 0 and bit 2 marks element 1, so reading both gives 1 or
                    // 2 = 3.
                    unknownFields = unknownFields or 1
                    // With a non-null array, continue asks the decoder for the next index instead
                    // of reading element 1 here.
                    if (array != null) {
                        continue
                    }
                } else if (index != 1) {
                    throw UnknownFieldException(index)
                }
                value2 = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ListEntrySerializer), value2)
                unknownFields = unknownFields or 2
                // With a null array, the loop stops after this read and requests no further index.
                if (array == null) {
                    break
                }
            }
        }
        input.endStructure(descriptor)
        // A list that was not read stays null, and its bit stays clear in unknownFields.
        return ItemLists(unknownFields, value as List<*>?, value2 as List<*>?, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // These are two separate ArrayListSerializer instances, given in element order to match
        // the descriptor.
        return arrayOf(ArrayListSerializer(ListEntrySerializer) as KSerializer<*>, ArrayListSerializer(ListEntrySerializer) as KSerializer<*>)
    }

    /**
     * A one-character chunk is XORed with 0x67 before decode, while longer chunks go to decode
     * unchanged.
     */
    private fun prepare(chunk: String): CharArray {
        val strChars = chunk.toCharArray()
        if (strChars.size < 2) {
            strChars[0] = (strChars[0].code xor 0x67).toChar()
        }
        return strChars
    }

    /**
     * The mask for each character is shift xor the table value at index % 7. For example, index 3
     * with shift 51 gives 51 xor 37 = 22.
     */
    private fun decode(shift: Int, strChars: CharArray): String {
        for (index in strChars.indices) {
            val xorValue = when (index % 7) {
                0 -> 71
                1 -> 65
                2 -> 98
                3 -> 37
                4 -> 115
                5 -> 102
                else -> 103
            }
            strChars[index] = (strChars[index].code xor (shift xor xorValue)).toChar()
        }
        return String(strChars).intern()
    }
}
