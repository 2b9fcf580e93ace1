/*
 * Serializes and deserializes Profile with kotlinx.serialization as a structure of four string
 * elements. The init block first fills a string table by passing each length-prefixed chunk
 * through toChars and decrypt. It then takes the descriptor's serial name and element names from
 * that table by index. serialize lets Profile.writeSelf write the fields between beginStructure
 * and endStructure. deserialize reads the elements either in fixed order or by index, records
 * which ones arrived in a bit mask, and passes that mask to Profile's synthetic constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

object ProfileSerializer : GeneratedSerializer<Profile> {
    /**
     * Filled once in init; the descriptor takes names from it by position, so its order must stay
     * in step with the indexes used below.
     */
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    init {
        // Unpacks the encoded string table, stored as two length-prefixed segments
        val decoded = arrayOfNulls<String>(8)
        var count = 0
        var data = ""
        var dataLength = "".length
        // Length of the first chunk; each later chunk's length is the code of the character that
        // directly follows the previous chunk.
        var chunkLength = 9
        var offset = -1
        segments@ while (true) {
            // Key for chunks of the first segment; continue@segments resets it here and clears
            // secondSegment for every new first-segment chunk.
            var key = 35
            offset++
            var chunk = data.substring(offset, offset + chunkLength)
            var secondSegment = false
            while (true) {
                // Each decoded chunk takes the next slot, so the two segments together may produce
                // at most 8 chunks before the array index overflows.
                decoded[count++] = decrypt(key, toChars(chunk))
                offset += chunkLength
                if (offset < dataLength) {
                    // The length character sits at offset; the later offset++ steps past it to the
                    // start of the chunk it describes.
                    chunkLength = data[offset].code
                    if (!secondSegment) {
                        continue@segments
                    }
                } else if (secondSegment) {
                    break@segments
                } else {
                    // The first segment is used up, so switch to the second one; offset -1 lets
                    // the following increment start reading at 0.
                    data = ""
                    dataLength = "".length
                    chunkLength = 7
                    offset = -1
                }
                // Chunks of the second segment use key 3 instead of 35.
                key = 3
                offset++
                chunk = data.substring(offset, offset + chunkLength)
                secondSegment = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        val names = strings
        // Four elements are added in index order 0 to 3. Their names come from table entries 5, 0,
        // 7 and 1. The flag marks the first three as optional and the last as required.
        val generated = PluginGeneratedSerialDescriptor(names[4], this, 4)
        generated.addElement(names[5], true)
        generated.addElement(names[0], true)
        generated.addElement(names[7], true)
        generated.addElement(names[1], false)
        descriptor = generated
    }

    /**
     * Order must match the descriptor: elements 0 to 2 may be null strings, element 3 is a
     * non-null string.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer
    )

    override fun serialize(encoder: Encoder, value: Profile) {
        val desc = descriptor
        val composite: CompositeEncoder = encoder.beginStructure(desc)
        Profile.writeSelf(value, composite, desc)
        composite.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): Profile {
        val desc = descriptor
        // Bit n is set once element n has been read; e.g. input holding only elements 0 and 3
        // leaves seen = 1 or 8 = 9.
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        var fourth: String? = null
        val composite: CompositeDecoder = decoder.beginStructure(desc)
        // A format that decodes sequentially supplies every element in order, so seen is set to
        // all ones to mark each one present.
        if (composite.decodeSequentially()) {
            first = composite.decodeNullableSerializableElement(desc, 0, StringSerializer)
            second = composite.decodeNullableSerializableElement(desc, 1, StringSerializer)
            third = composite.decodeNullableSerializableElement(desc, 2, StringSerializer)
            fourth = composite.decodeStringElement(desc, 3)
            seen = Int.MAX_VALUE
        } else {
            var reading = true
            while (reading) {
                // An index of -1 means the decoder has no more elements.
                when (val index = composite.decodeElementIndex(desc)) {
                    -1 -> reading = false
                    0 -> {
                        // The earlier value is passed back so the decoder can merge it with the
                        // new one if the element appears twice.
                        first = composite.decodeNullableSerializableElement(desc, 0, StringSerializer, first)
                        seen = seen or 1
                    }
                    1 -> {
                        second = composite.decodeNullableSerializableElement(desc, 1, StringSerializer, second)
                        seen = seen or 2
                    }
                    2 -> {
                        third = composite.decodeNullableSerializableElement(desc, 2, StringSerializer, third)
                        seen = seen or 4
                    }
                    3 -> {
                        fourth = composite.decodeStringElement(desc, 3)
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(desc)
        // The constructor receives the mask and the possibly null values; elements whose bit is
        // clear are left for it to fill.
        return Profile(seen, first, second, third, fourth, null as SerializationConstructorMarker?)
    }

    @JvmStatic
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 16
                1 -> 42
                2 -> 127
                3 -> 111
                4 -> 37
                5 -> 82
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
