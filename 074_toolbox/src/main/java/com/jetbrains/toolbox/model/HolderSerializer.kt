/*
 * Encodes and decodes Holder as a structure with one element, index 0, which SettingsSerializer2
 * handles. Init fills a five-entry string table and builds the descriptor from entries 0 and 2.
 * serialize opens the structure, delegates to Holder.writeSelf and then closes it. deserialize
 * reads the element and passes a seen bitmask to Holder's three-argument constructor, which checks
 * that bit 0 is set.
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
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object HolderSerializer : GeneratedSerializer<Holder> {
    private val stringTable: Array<String>
    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    init {
        // Decodes two segments of length-prefixed chunks into the string table
        val array = arrayOfNulls<String>(5)
        var i = 0
        var s = ""
        var strLen = s.length
        // The first chunk's length comes from this character's code, and each later length is read
        // from the string itself.
        var ch: Char = '\u001a'
        var position = -1
        var shift = 47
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
            ch = '\u0007'
            position = -1
            shift = 16
            secondPart = true
        }

        stringTable = array as Array<String>
        // The descriptor has one element, and addElement with false marks it as required. This
        // matches Holder's constructor, which throws when bit 0 is unset.
        descriptor = PluginGeneratedSerialDescriptor(stringTable[0], this, 1).also {
            it.addElement(stringTable[2], false)
        }
    }

    override fun serialize(encoder: Encoder, value: Holder) {
        val output = encoder.beginStructure(descriptor)
        Holder.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Holder {
        // The result is only compared with null below, where it decides whether the loops keep
        // asking for indices.
        val array = Item.baseSettings()
        val descriptor = this.descriptor
        var unknownFields = 0
        var value: Any? = null
        val input = decoder.beginStructure(descriptor)
        var finished = false
        // In sequential mode the element is read with no index lookup. Int.MAX_VALUE sets every
        // bit, so Holder's bit 0 check passes.
        if (input.decodeSequentially()) {
            value = input.decodeSerializableElement(descriptor, 0, SettingsSerializer2)
            unknownFields = Int.MAX_VALUE
            finished = array != null
        }
        if (!finished) {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                // A value of -1 is the decoder's end-of-structure signal.
                if (index == -1) {
                    break
                }
                // Any index other than 0 lies outside the one-element descriptor and fails with
                // UnknownFieldException.
                if (index != 0) {
                    throw UnknownFieldException(index)
                }
                // The earlier value is passed as previousValue in case the key appears again.
                value = input.decodeSerializableElement(descriptor, 0, SettingsSerializer2, value)
                // This sets bit 0, so Holder's constructor treats settings as present.
                unknownFields = unknownFields or 1
                // Without the settings array, decoding stops after the first element
                if (array == null) {
                    break
                }
            }
        }
        input.endStructure(descriptor)
        // If no element was read, unknownFields stays 0 and the constructor throws
        // MissingFieldException.
        return Holder(unknownFields, value as Settings2?, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(SettingsSerializer2 as KSerializer<*>)
    }

    /**
     * prepare and decode follow Holder's pattern but use a different single-character XOR and a
     * different seven-step mask table.
     */
    private fun prepare(chunk: String): CharArray {
        val strChars = chunk.toCharArray()
        if (strChars.size < 2) {
            strChars[0] = (strChars[0].code xor 0x19).toChar()
        }
        return strChars
    }

    private fun decode(shift: Int, strChars: CharArray): String {
        for (index in strChars.indices) {
            val xorValue = when (index % 7) {
                0 -> 33
                1 -> 45
                2 -> 122
                3 -> 5
                4 -> 45
                5 -> 62
                else -> 25
            }
            strChars[index] = (strChars[index].code xor (shift xor xorValue)).toChar()
        }
        return String(strChars).intern()
    }
}
