/*
 * Converts RuleSet to and from a seven-element structure with kotlinx.serialization. When the
 * object is created, the serial names are built into a string table, and the descriptor takes its
 * element names from that table. Serialization hands field writing to RuleSet.write.
 * Deserialization reads elements either in order or by index, records in a bit mask which indices
 * arrived, and passes that mask with the collected values to the RuleSet constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN,
)
object RuleSetSerializer : GeneratedSerializer<RuleSet> {
    // Serial names are kept encoded and decoded once when the object is created.
    private val strings: Array<String> = run {
        // There are eleven slots. The first block fills them from index 0 and returns how many it
        // wrote, and the second block continues from that count.
        val table = arrayOfNulls<String>(11)
        val count = readBlock("", 8, 8, table, 0)
        readBlock("", 7, 64, table, count)
        // The cast assumes the two blocks together fill every slot.
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Element order must match childSerializers and the indices used in deserialize. Only index 0
     * is marked non-optional, so any other element may be absent from the input.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 7).apply {
        addElement(strings[10], false)
        addElement(strings[9], true)
        addElement(strings[7], true)
        addElement(strings[0], true)
        addElement(strings[2], true)
        addElement(strings[3], true)
        addElement(strings[6], true)
    }

    /**
     * Position i is the serializer for element i. Index 5 is wrapped as nullable, matching
     * decodeNullableSerializableElement below.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        BooleanSerializer,
        RuleSetOptionsSerializer,
        BooleanSerializer,
        ArrayListSerializer(ResourceSpecSerializer),
        CacheOptionsSerializer.nullable,
        LinkedHashMapSerializer(StringSerializer, StringSerializer),
    )

    override fun serialize(encoder: Encoder, value: RuleSet) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // The descriptor is passed along so RuleSet.write can address elements by index.
        RuleSet.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): RuleSet {
        val desc = descriptor
        // Bit i is set once element i has been decoded. For example, input holding only the name
        // and the resources gives 1 or 0x10 = 0x11.
        var seen = 0
        var name: String? = null
        var firstFlag = false
        var options: RuleSetOptions? = null
        var secondFlag = false
        var resources: List<ResourceSpec>? = null
        var cacheOptions: CacheOptions? = null
        var mappings: Map<String, String>? = null
        val input = decoder.beginStructure(desc)
        // In sequential mode the format delivers every element in declaration order, so all seven
        // are read and the mask is set to Int.MAX_VALUE to mark all of them present.
        if (input.decodeSequentially()) {
            name = input.decodeStringElement(desc, 0)
            firstFlag = input.decodeBooleanElement(desc, 1)
            options = input.decodeSerializableElement(desc, 2, RuleSetOptionsSerializer)
            secondFlag = input.decodeBooleanElement(desc, 3)
            resources = input.decodeSerializableElement(desc, 4, ArrayListSerializer(ResourceSpecSerializer))
            cacheOptions = input.decodeNullableSerializableElement(desc, 5, CacheOptionsSerializer)
            mappings = input.decodeSerializableElement(
                desc, 6, LinkedHashMapSerializer(StringSerializer, StringSerializer)
            )
            seen = Int.MAX_VALUE
        } else {
            // Otherwise elements arrive in any order until DECODE_DONE, and an index outside 0 to
            // 6 throws UnknownFieldException.
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        name = input.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        firstFlag = input.decodeBooleanElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        options = input.decodeSerializableElement(desc, 2, RuleSetOptionsSerializer, options)
                        seen = seen or 4
                    }
                    3 -> {
                        secondFlag = input.decodeBooleanElement(desc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        // Passing the earlier list as the previous value lets the list serializer
                        // append a repeated occurrence instead of discarding the first.
                        resources = input.decodeSerializableElement(
                            desc, 4, ArrayListSerializer(ResourceSpecSerializer), resources
                        )
                        seen = seen or 0x10
                    }
                    5 -> {
                        cacheOptions = input.decodeNullableSerializableElement(
                            desc, 5, CacheOptionsSerializer, cacheOptions
                        )
                        seen = seen or 0x20
                    }
                    6 -> {
                        mappings = input.decodeSerializableElement(
                            desc, 6, LinkedHashMapSerializer(StringSerializer, StringSerializer), mappings
                        )
                        seen = seen or 0x40
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The mask tells the constructor which of the values were actually supplied.
        return RuleSet(seen, name, firstFlag, options, secondFlag, resources, cacheOptions, mappings, null)
    }

    // Each entry is preceded by its length; the first length is passed in.
    private fun readBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        // Starting at -1 puts the first chunk at index 0. Each later increment steps past the
        // length character just read.
        var index = -1
        while (true) {
            index++
            out[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
            // With firstLength 8, the first chunk is characters 0 to 7, index becomes 8, and
            // character 8 gives the next length, so the next chunk starts at 9.
            index += chunkLength
            if (index >= data.length) {
                return count
            }
            // Each following length is the character code of the single character after the
            // previous chunk.
            chunkLength = data[index].code
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only a one-character chunk gets this extra xor with 0x2b before the shared decode step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask depends only on the position modulo seven, so positions 0 and 7 share a
            // mask. The block key is folded into every position.
            val mask = when (i % 7) {
                0 -> 46
                1 -> 50
                2 -> 82
                3 -> 83
                4 -> 21
                5 -> 21
                else -> 43
            }
            // The array is changed in place, and the result is built from the same array.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning lets equal names share one String instance.
        return String(chars).intern()
    }
}
