/*
 * Converts StringHolder to and from a structure holding one string element, read and written with
 * StringSerializer. The init block rebuilds a five-slot string table before anything else, takes
 * slot 3 as the serial name and slot 1 as the element name, and stores the descriptor that both
 * directions use. serialize brackets StringHolder.writeSelf with beginStructure and endStructure.
 * deserialize collects the id and a seen-mask and builds the result from them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object StringHolderSerializer : GeneratedSerializer<StringHolder> {
    override val descriptor: SerialDescriptor

    private val strings: Array<String>

    init {
        // Decodes the obfuscated string table in two passes
        val parcel = arrayOfNulls<String>(5)
        var index = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 7
        var pos = -1
        var key = 105
        var secondPart = false
        // The first pass opens with a 7-char chunk under key 105, the second with a 15-char chunk
        // under key 59. After each chunk, pos rests on the next length char if any data is left in
        // the current pass.
        while (true) {
            pos++
            parcel[index++] = decryptString(key, toXorChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < dataLength) {
                chunkLength = data[pos].code
                continue
            }
            // Two passes in total: the first exhaustion switches sources, and the second ends the
            // loop.
            if (secondPart) {
                break
            }
            data = ""
            dataLength = data.length
            chunkLength = 15
            pos = -1
            key = 59
            secondPart = true
        }
        strings = parcel as Array<String>
        val desc = PluginGeneratedSerialDescriptor(strings[3], this, 1)
        desc.addElement(strings[1], false)
        descriptor = desc
    }

    override fun serialize(encoder: Encoder, value: StringHolder) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        StringHolder.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): StringHolder {
        val desc = descriptor
        var endStructure = 0
        // id stays null and the mask 0 when the input lacks element 0.
        var id: String? = null
        val input = decoder.beginStructure(desc)
        if (input.decodeSequentially()) {
            id = input.decodeStringElement(desc, 0)
            endStructure = Int.MAX_VALUE
        } else {
            // Each time index 0 arrives, the id is overwritten and bit 1 is set. -1 finishes the
            // loop and any other index throws.
            loop@ while (true) {
                when (val userDefinedElementId = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        id = input.decodeStringElement(desc, 0)
                        endStructure = endStructure or 1
                    }
                    else -> throw UnknownFieldException(userDefinedElementId)
                }
            }
        }
        input.endStructure(desc)
        return StringHolder(endStructure, id, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer)
    }

    /**
     * Chunks under two chars get an extra XOR with 74. The array is changed in place and returned.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 74).toChar()
        }
        return chars
    }

    /**
     * The XOR value per char is key xor a mask chosen by index mod 7. With key 105, index 1 is
     * XORed with 105 xor 120 = 17. The result is interned.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 33
                1 -> 120
                2 -> 103
                3 -> 78
                4 -> 89
                5 -> 104
                else -> 74
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
