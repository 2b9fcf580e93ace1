// Plugin-internal serializer types are referenced directly, as generated serializers do.
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Maps Section to a three-element structure. serialize delegates element writing to
 * Section.writeSelf. deserialize collects elements with presence bits and lets Section's internal
 * constructor apply defaults or reject a missing title.
 */
object SectionSerializer : GeneratedSerializer<Section> {
    /**
     * The descriptor reads entries 2, 3, 4 and 6, so at least seven strings are needed.
     */
    private val names: Array<String> = mutableListOf<String>().apply {
        addSegment("", 5, 78)
        addSegment("", 7, 58)
    }.toTypedArray()
    /**
     * Only element 0, the title, is required, which matches the one Section field without a
     * default. The indices here must line up with writeSelf and childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(names[4], this, 3).apply { addElement(names[6], false); addElement(names[3], true); addElement(names[2], true) }

    override fun serialize(encoder: Encoder, value: Section) {
        val output = encoder.beginStructure(descriptor)
        Section.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * Entries are positional: 0 is a string, 1 is a nullable EventEnvelope read through
     * PayloadSerializer2, and 2 is a list of Credentials.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, PayloadSerializer2.nullable, ArrayListSerializer(CredentialsSerializer))

    override fun deserialize(decoder: Decoder): Section {
        var bitMask0 = 0
        var p0: String? = null
        var p1: EventEnvelope? = null
        var p2: List<Credentials>? = null
        decoder.beginStructure(descriptor).run {
            // Sequential decoders give every element in order, so the mask Int.MAX_VALUE sets all
            // bits and no defaults apply.
            if (decodeSequentially()) {
                p0 = decodeStringElement(descriptor, 0)
                p1 = decodeNullableSerializableElement<EventEnvelope>(descriptor, 1, PayloadSerializer2)
                p2 = decodeSerializableElement<List<Credentials>>(descriptor, 2, ArrayListSerializer(CredentialsSerializer))
                bitMask0 = Int.MAX_VALUE
            } else loop@ while (true) {
                // For unordered input, each index sets its bit until -1 arrives; any other index
                // throws UnknownFieldException.
                when (val index = decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        p0 = decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        p1 = decodeNullableSerializableElement(descriptor, 1, PayloadSerializer2, p1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        // The earlier list is passed as the previous value, so the decoder can
                        // merge a repeated element.
                        p2 = decodeSerializableElement(descriptor, 2, ArrayListSerializer(CredentialsSerializer), p2)
                        bitMask0 = bitMask0 or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            endStructure(descriptor)
        }
        // If only the title was read, the mask is 1, which gives null details and empty items. A
        // mask without bit 1 throws MissingFieldException.
        return Section(bitMask0, p0, p1, p2)
    }

    // Each segment is a run of encoded chunks; every chunk after the first is prefixed by its length
    private fun MutableList<String>.addSegment(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
            add(decrypt(key, unmask(data.substring(index, index + length))))
            index += length
            // The loop returns only at a chunk boundary; length prefixes that overrun data make
            // substring throw.
            if (index >= data.length) return
            length = data[index].code
            index++
        }
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Single-character chunks get one extra fixed XOR; longer ones are left untouched.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x41).toChar()
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The XOR value cycles every seven characters and is combined with key before it is
            // applied. For example, i = 9 uses the entry for 2.
            val shift = when (i % 7) {
                0 -> 30
                1 -> 1
                2 -> 109
                3 -> 83
                4 -> 102
                5 -> 62
                else -> 65
            }
            chars[i] = (chars[i].code xor (key xor shift)).toChar()
        }
        return String(chars).intern()
    }
}
