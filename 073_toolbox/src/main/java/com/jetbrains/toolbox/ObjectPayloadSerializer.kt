/*
 * Converts SaveStorageRequest to and from a structure of three optional, nullable elements: a JSON
 * object, a string and a JSON element. deserialize accepts the elements in sequence or in any
 * order. Each element it sees sets its own bit in a mask, and the mask goes to the
 * SaveStorageRequest constructor together with the three values. serialize hands the open
 * composite encoder to SaveStorageRequest.writeSelf. The descriptor names come from the strings
 * array, which is decoded before the descriptor is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

/**
 * Serializes/deserializes [SaveStorageRequest]: a JSON object, a string and a JSON element,
 * each of them optional and nullable.
 */
@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
@OptIn(InternalSerializationApi::class)
object ObjectPayloadSerializer :
        GeneratedSerializer<SaveStorageRequest> {
    // Names are stored encoded and decoded once when the object is loaded
    private val strings: Array<String?> = decodeStrings()

    /**
     * The element count 3 must equal the number of addElement calls. Entries 6, 3 and 5 of strings
     * name elements 0, 1 and 2, in that order, and true marks each one optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            strings[4]!!, this, 3).also {


        it.addElement(strings[6]!!, true)
        it.addElement(strings[3]!!, true)
        it.addElement(strings[5]!!, true)
    }

    /**
     * Array positions match element indices, and each serializer is wrapped in nullable because
     * every property may hold null.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
                JsonObjectSerializer.nullable,
                StringSerializer.nullable,
                JsonElementSerializer.nullable
        )
    }

    override fun deserialize(decoder: Decoder): SaveStorageRequest {
        var resourcesId: JsonObject? = null
        var data: String? = null
        var metadata: JsonElement? = null
        var __markerId = 0
        val __composite = decoder.beginStructure(descriptor)
        // In sequential mode all three elements are read in index order and the mask is set to
        // every bit (0x7fffffff).
        if (__composite.decodeSequentially()) {
            resourcesId = __composite.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer)
            data = __composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
            metadata = __composite.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer)
            __markerId = 0x7fffffff
        } else {
            while(true) {
                // decodeElementIndex returns -1 when no elements remain. Indices may come in any
                // order, and each sets its own bit, so input holding only data and metadata gives
                // 0x2 or 0x4 = 6.
                val input = __composite.decodeElementIndex(descriptor)
                when (input) {
                    -1 -> break
                    0 -> {
                        resourcesId = __composite.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer, resourcesId)
                        __markerId = __markerId or 0x00000001
                    }
                    1 -> {
                        data = __composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer, data)
                        __markerId = __markerId or 0x00000002
                    }
                    2 -> {
                        metadata = __composite.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer, metadata)
                        __markerId = __markerId or 0x00000004
                    }
                    else -> throw UnknownFieldException(input)
                }
            }
        }
        __composite.endStructure(descriptor)

        // The mask is the first constructor argument, followed by the three values and a trailing
        // null. Elements that were never seen stay null here.
        return SaveStorageRequest(__markerId, resourcesId, data, metadata, null)
    }

    override fun serialize(encoder: Encoder, `val`: SaveStorageRequest) {
        val __output = encoder.beginStructure(descriptor)
        SaveStorageRequest.writeSelf(`val`, __output, descriptor)
        __output.endStructure(descriptor)
    }

    private fun decodeStrings(): Array<String?> {
        val decoded = arrayOfNulls<String>(7)
        val next = unpack("", 7, 36, decoded, 0)
        unpack("", 5, 99, decoded, next)
        return decoded
    }

    // Splits a packed string into length-prefixed parts and decodes each one into [out], starting at [from]
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, from: Int): Int {
        var index = from
        var start = 0
        var length = firstLength
        while (true) {
            // Each part is length characters long, starting at start. The character right after a
            // part holds the next part's length as its code. Example: with firstLength 7 the first
            // part covers positions 0 to 6; if the character at 7 gives 4, the next part covers 8
            // to 11.
            out[index++] = decode(key, unmask(packed.substring(start, start + length)))
            start += length
            if (start >= packed.length) {
                return index
            }
            length = packed[start].code
            start++
        }
    }

    private fun unmask(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            // Only one-character parts get this extra XOR with 0x71, and longer parts go to decode
            // unchanged.
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 116
                1 -> 43
                2 -> 11
                3 -> 20
                4 -> 13
                5 -> 62
                else -> 113
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
