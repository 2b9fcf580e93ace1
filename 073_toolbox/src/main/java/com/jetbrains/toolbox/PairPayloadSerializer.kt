/*
 * Converts SkipUpdate to and from a structure of two required string elements, read with
 * decodeStringElement rather than nullable element decoding. deserialize fills first and second
 * either sequentially or by element index. It records a bit for each element seen and passes the
 * mask, both strings and a null to the SkipUpdate constructor. serialize wraps
 * SkipUpdate.writeSelf between beginStructure and endStructure. The descriptor names come from the
 * strings array, which unpack and decode fill from packed text when the object loads.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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

/**
 * Serializes/deserializes [SkipUpdate], which holds a pair of required strings.
 */
@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
@OptIn(InternalSerializationApi::class)
object PairPayloadSerializer :
        GeneratedSerializer<SkipUpdate> {
    // Names are stored encoded and decoded once when the object is loaded
    private val strings: Array<String?> = decodeStrings()

    /**
     * strings[1] names element 0 (first) and strings[2] names element 1 (second), and false marks
     * both as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            strings[3]!!, this, 2).also {


        it.addElement(strings[1]!!, false)
        it.addElement(strings[2]!!, false)
    }

    /**
     * Uses the plain StringSerializer, with no nullable wrapper, because both elements hold
     * non-null strings. The order matches element indices 0 and 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
                StringSerializer,
                StringSerializer
        )
    }

    override fun deserialize(decoder: Decoder): SkipUpdate {
        var first: String? = null
        var second: String? = null
        var __markerId = 0
        val __composite = decoder.beginStructure(descriptor)
        if (__composite.decodeSequentially()) {
            // Reads both strings in index order, with no previous value involved.
            first = __composite.decodeStringElement(descriptor, 0)
            second = __composite.decodeStringElement(descriptor, 1)
            __markerId = 0x7fffffff
        } else {
            while(true) {
                val input = __composite.decodeElementIndex(descriptor)
                when (input) {
                    -1 -> break
                    0 -> {
                        first = __composite.decodeStringElement(descriptor, 0)
                        __markerId = __markerId or 0x00000001
                    }
                    1 -> {
                        // Seeing both elements gives mask 0x1 or 0x2 = 3. A missing element leaves
                        // its bit clear and its variable null.
                        second = __composite.decodeStringElement(descriptor, 1)
                        __markerId = __markerId or 0x00000002
                    }
                    else -> throw UnknownFieldException(input)
                }
            }
        }
        __composite.endStructure(descriptor)

        return SkipUpdate(__markerId, first, second, null)
    }

    override fun serialize(encoder: Encoder, `val`: SkipUpdate) {
        val __output = encoder.beginStructure(descriptor)
        // writeSelf receives the composite encoder and the descriptor, and it has to run between
        // beginStructure and endStructure so its output lands inside this structure.
        SkipUpdate.writeSelf(`val`, __output, descriptor)
        __output.endStructure(descriptor)
    }

    private fun decodeStrings(): Array<String?> {
        val decoded = arrayOfNulls<String>(6)
        val next = unpack("", 5, 22, decoded, 0)
        unpack("", 7, 76, decoded, next)
        return decoded
    }

    // Splits a packed string into length-prefixed parts and decodes each one into [out], starting at [from]
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, from: Int): Int {
        var index = from
        var start = 0
        var length = firstLength
        while (true) {
            out[index++] = decode(key, unmask(packed.substring(start, start + length)))
            start += length
            // Stops once start reaches or passes the end. The returned index is one past the last
            // slot written, and decodeStrings passes it as from for the second run. An extra part
            // beyond the array's six slots throws ArrayIndexOutOfBoundsException.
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
            chars[0] = (chars[0].code xor 0x5b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 74
                1 -> 121
                2 -> 121
                3 -> 29
                4 -> 94
                5 -> 18
                else -> 91
            }
            // XOR with key xor mask is its own inverse, so the same key and the same 7-position
            // mask cycle restore the characters.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
