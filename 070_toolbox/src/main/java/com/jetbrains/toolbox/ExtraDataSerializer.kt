/*
 * Converts JsonObjectPair to and from a two-element structure for kotlinx.serialization. serialize
 * hands field writing to JsonObjectPair.writeSelf between a begin and an end of the structure.
 * deserialize reads the elements either in sequence or by index, notes in a bit mask which fields
 * appeared, and passes values and mask to JsonObjectPair's constructor. Serial and element names
 * come from a string table filled when the object initializes.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject

/**
 * Serializer for [JsonObjectPair], which holds two JSON objects.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ExtraDataSerializer : GeneratedSerializer<JsonObjectPair> {

    // String constants, kept masked in the class and unmasked once on load.
    private val STRINGS: Array<String> = decodeTable()

    /**
     * STRINGS is declared above, so it is filled before this initializer runs. Moving it below
     * would make this line read an uninitialized table.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[1], this, 2).apply {
        // Both elements are required (isOptional is false). Their index order, 0 then 1, must
        // match deserialize and childSerializers.
        addElement(STRINGS[5], false)
        addElement(STRINGS[2], false)
    }

    override fun serialize(encoder: Encoder, value: JsonObjectPair) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf must run between beginStructure and endStructure.
        JsonObjectPair.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): JsonObjectPair {
        var first: JsonObject? = null
        var second: JsonObject? = null
        var mask = 0
        val input = decoder.beginStructure(descriptor)
        // A format that promises all elements in order skips the index loop. The mask is then set
        // to all bits, since every field counts as present.
        if (input.decodeSequentially()) {
            first = input.decodeSerializableElement(descriptor, 0, JsonObject.serializer())
            second = input.decodeSerializableElement(descriptor, 1, JsonObject.serializer())
            mask = Int.MAX_VALUE
        } else {
            while (true) {
                // -1 is the decoder's end marker, CompositeDecoder.DECODE_DONE.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        // Passing the previous value lets the decoder merge with it or replace it
                        // when the key repeats.
                        first = input.decodeSerializableElement(
                            descriptor,
                            0,
                            JsonObject.serializer(),
                            first,
                        )
                        // Bit value 1 marks the first field and 2 the second. For example, input
                        // holding only the second field gives mask 2 and leaves first null.
                        mask = mask or 1
                    }
                    1 -> {
                        second = input.decodeSerializableElement(
                            descriptor,
                            1,
                            JsonObject.serializer(),
                            second,
                        )
                        mask = mask or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Must follow the last element read so the decoder can close the structure.
        input.endStructure(descriptor)
        // The trailing null fills the constructor's last parameter. Field presence is not checked
        // here; it is passed on in mask.
        return JsonObjectPair(mask, first, second, null)
    }


    /**
     * Gives one JsonObject serializer per element, in descriptor index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            JsonObject.serializer(),
            JsonObject.serializer(),
        )

    /**
     * Builds the table with the same layout as AgreementStore's, but with 6 slots and its own keys
     * and first lengths.
     */
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var size = '\u0005'.code
        var pos = -1
        var key = 44
        var last = false
        while (true) {
            pos++
            table[count++] = decode(key, unmask(data.substring(pos, pos + size)))
            pos += size
            if (pos < length) {
                size = data[pos].code
                continue
            }
            if (last) break
            data = ""
            length = data.length
            size = '\u0007'.code
            pos = -1
            key = 60
            last = true
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only single-char segments get this extra XOR.
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    /**
     * Applies a seven-value positional mask combined with the key, then interns the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 100
                1 -> 37
                2 -> 57
                3 -> 41
                4 -> 106
                5 -> 61
                else -> 93
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
