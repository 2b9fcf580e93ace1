/*
 * Converts JsonObjectHolder to and from a structure with one element, a JsonObject handled by
 * JsonObjectSerializer. On class load the init block rebuilds a five-slot string table and uses
 * slot 2 as the serial name and slot 0 as the element name. The resulting descriptor is shared by
 * serialize, which lets JsonObjectHolder.write emit the field, and by deserialize. deserialize
 * returns a holder built from the decoded object and a mask telling whether the element was seen.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@OptIn(InternalSerializationApi::class)
object JsonObjectHolderSerializer : GeneratedSerializer<JsonObjectHolder> {
    override val descriptor: SerialDescriptor

    private val strings: Array<String>

    init {
        // Decodes the obfuscated string table in two passes
        val parcel = arrayOfNulls<String>(5)
        var index = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 4
        var pos = -1
        var key = 97
        var secondPart = false
        // Both passes decode length-led chunks into consecutive slots. The first pass begins with
        // length 4 and key 97, the second with length 5 and key 90. Within a pass, each later
        // length is the code of the char that follows the previous chunk.
        while (true) {
            pos++
            parcel[index++] = decryptString(key, toXorChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < dataLength) {
                chunkLength = data[pos].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            dataLength = data.length
            chunkLength = 5
            pos = -1
            key = 90
            secondPart = true
        }
        strings = parcel as Array<String>
        val desc = PluginGeneratedSerialDescriptor(strings[2], this, 1)
        desc.addElement(strings[0], false)
        descriptor = desc
    }

    override fun serialize(encoder: Encoder, value: JsonObjectHolder) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        JsonObjectHolder.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): JsonObjectHolder {
        val desc = descriptor
        var endStructure = 0
        // If the input never contains element 0, model stays null and the mask stays 0.
        var model: JsonObject? = null
        val input = decoder.beginStructure(desc)
        // In sequential mode the single element is read directly and Int.MAX_VALUE stands for all
        // elements seen.
        if (input.decodeSequentially()) {
            model = input.decodeSerializableElement(desc, 0, JsonObjectSerializer)
            endStructure = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val userDefinedElementId = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        // The value read so far is passed as the previous value, so a repeated
                        // element 0 is decoded with the earlier JsonObject on hand, and bit 1 is
                        // set either way.
                        model = input.decodeSerializableElement(desc, 0, JsonObjectSerializer, model)
                        endStructure = endStructure or 1
                    }
                    else -> throw UnknownFieldException(userDefinedElementId)
                }
            }
        }
        input.endStructure(desc)
        return JsonObjectHolder(endStructure, model, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(JsonObjectSerializer)
    }

    /**
     * A chunk shorter than two chars is XORed with 79 before decryptString. Longer chunks pass
     * through untouched.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 79).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles by index mod 7. For example, index 0 with
     * key 97 uses 97 xor 63 = 94. Interning lets equal results share one instance.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 63
                1 -> 119
                2 -> 52
                3 -> 93
                4 -> 16
                5 -> 85
                else -> 79
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
