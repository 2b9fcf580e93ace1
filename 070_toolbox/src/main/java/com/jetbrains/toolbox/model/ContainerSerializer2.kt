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
 * Converts Payload to and from a three-element structure. serialize wraps Payload.write in
 * beginStructure and endStructure, and deserialize gathers each element with a presence bit before
 * building the Payload.
 */
object ContainerSerializer2 : GeneratedSerializer<Payload> {
    /**
     * The descriptor reads entries 1, 2, 4 and 6, so the two segments must yield at least seven
     * strings.
     */
    private val names: Array<String> = mutableListOf<String>().apply {
        addSegment("", 7, 116)
        addSegment("", 5, 67)
    }.toTypedArray()
    /**
     * Element 0 is required and elements 1 and 2 are optional; this index order must match
     * childSerializers and deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(names[1], this, 3).apply { addElement(names[2], false); addElement(names[4], true); addElement(names[6], true) }

    override fun serialize(encoder: Encoder, value: Payload) {
        val output = encoder.beginStructure(descriptor)
        Payload.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * Entries are positional: 0 is a list of Section, 1 is a nullable EventEnvelope read through
     * PayloadSerializer2, and 2 is a string.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ArrayListSerializer(SectionSerializer), PayloadSerializer2.nullable, StringSerializer)

    override fun deserialize(decoder: Decoder): Payload {
        var bitMask0 = 0
        var p0: List<Section>? = null
        var p1: EventEnvelope? = null
        var p2: String? = null
        decoder.beginStructure(descriptor).run {
            // Sequential mode yields all elements in declaration order, so each is read once and
            // Int.MAX_VALUE marks every field as present.
            if (decodeSequentially()) {
                p0 = decodeSerializableElement<List<Section>>(descriptor, 0, ArrayListSerializer(SectionSerializer))
                p1 = decodeNullableSerializableElement<EventEnvelope>(descriptor, 1, PayloadSerializer2)
                p2 = decodeStringElement(descriptor, 2)
                bitMask0 = Int.MAX_VALUE
            } else loop@ while (true) {
                // Indices arrive in any order until -1, and each sets its own bit: 0 sets 1, 1
                // sets 2 and 2 sets 4. A stream carrying only elements 0 and 2 therefore ends with
                // mask 5.
                when (val index = decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        // Passing the earlier p0 lets the decoder merge a repeated element with
                        // the list it has already read.
                        p0 = decodeSerializableElement(descriptor, 0, ArrayListSerializer(SectionSerializer), p0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        p1 = decodeNullableSerializableElement(descriptor, 1, PayloadSerializer2, p1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        p2 = decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            endStructure(descriptor)
        }
        return Payload(bitMask0, p0, p1, p2, null)
    }

    // Each segment is a run of encoded chunks; every chunk after the first is prefixed by its length
    private fun MutableList<String>.addSegment(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
            // Each chunk is unmasked, then decrypted with this segment's key and appended in
            // order, so list indices run across both segments in call order.
            add(decrypt(key, unmask(data.substring(index, index + length))))
            index += length
            // The loop ends only at a chunk boundary; a length prefix that reaches past the end
            // makes substring throw.
            if (index >= data.length) return
            length = data[index].code
            index++
        }
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-character chunk is changed here; longer chunks pass through unchanged.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x56).toChar()
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The XOR value cycles by i % 7 and is combined with key. For example, i = 8 takes the
            // entry for 1.
            val shift = when (i % 7) {
                0 -> 1
                1 -> 98
                2 -> 121
                3 -> 103
                4 -> 43
                5 -> 88
                else -> 86
            }
            chars[i] = (chars[i].code xor (key xor shift)).toChar()
        }
        return String(chars).intern()
    }
}
