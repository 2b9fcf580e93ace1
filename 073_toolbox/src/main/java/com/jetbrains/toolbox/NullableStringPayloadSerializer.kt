/*
 * Turns ShowLogFile into a structure of one element and back through kotlinx.serialization, taking
 * the descriptor and element names from the strings array that is filled when the object
 * initializes. deserialize reads the element either in one sequential step or by looping over
 * element indices, and builds a bitmask of the elements it saw. It passes that mask, the value and
 * a null into the ShowLogFile constructor. serialize opens a structure, lets ShowLogFile.writeSelf
 * write the fields and then closes it. strings is declared above descriptor because property
 * initializers run top to bottom, so the descriptor's lookups need its slots already filled.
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

/**
 * Serializes/deserializes [ShowLogFile], which holds a single required, nullable string.
 */
@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
@OptIn(InternalSerializationApi::class)
object NullableStringPayloadSerializer :
        GeneratedSerializer<ShowLogFile> {
    // Names are stored encoded and decoded once when the object is loaded
    private val strings: Array<String?> = decodeStrings()

    /**
     * The count 1 given to the constructor must match the single addElement call. The element it
     * adds, named by strings[2], becomes index 0, which is the index deserialize and
     * childSerializers use. Passing false marks it as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            strings[0]!!, this, 1).also {


        it.addElement(strings[2]!!, false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
                StringSerializer.nullable
        )
    }

    override fun deserialize(decoder: Decoder): ShowLogFile {
        var path: String? = null
        var __markerId = 0
        val __composite = decoder.beginStructure(descriptor)
        // When the format promises every element in declaration order, the one element is read
        // directly and the mask gets every bit (0x7fffffff) instead of just bit 0.
        if (__composite.decodeSequentially()) {
            path = __composite.decodeNullableSerializableElement(descriptor, 0, StringSerializer)
            __markerId = 0x7fffffff
        } else {
            while(true) {
                val input = __composite.decodeElementIndex(descriptor)
                when (input) {
                    -1 -> break
                    0 -> {
                        // Passes the value read so far as the previous value, so a repeated key is
                        // handed the earlier result, and bit 0 records that the element was seen.
                        path = __composite.decodeNullableSerializableElement(descriptor, 0, StringSerializer, path)
                        __markerId = __markerId or 0x00000001
                    }
                    else -> throw UnknownFieldException(input)
                }
            }
        }
        __composite.endStructure(descriptor)

        return ShowLogFile(__markerId, path, null)
    }

    override fun serialize(encoder: Encoder, `val`: ShowLogFile) {
        val __output = encoder.beginStructure(descriptor)
        ShowLogFile.writeSelf(`val`, __output, descriptor)
        __output.endStructure(descriptor)
    }

    private fun decodeStrings(): Array<String?> {
        // Two unpack runs share these five slots: the first fills from slot 0 and returns the next
        // free slot, and the second continues from there.
        val decoded = arrayOfNulls<String>(5)
        val next = unpack("", 11, 108, decoded, 0)
        unpack("", 7, 84, decoded, next)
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
            chars[0] = (chars[0].code xor 0x60).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 93
                1 -> 45
                2 -> 95
                3 -> 67
                4 -> 57
                5 -> 43
                else -> 96
            }
            // The mask is chosen by index % 7, so index 9 reuses the mask of index 2.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
