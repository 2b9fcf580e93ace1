/*
 * Converts Catalog to and from an encoded structure. To serialize, it opens a structure and lets
 * Catalog.write fill it. To deserialize, it reads elements either in fixed order or by index until
 * done, then builds a Catalog with defaults for anything absent. The descriptor's names come from
 * strings unpacked when the object is initialized, so strings must be set before descriptor is
 * built.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object CatalogSerializer : GeneratedSerializer<Catalog> {
    // Serial names are kept encoded and unpacked when the object is created
    private val strings: Array<String> = unpack("", 7, 68) + unpack("", 26, 102)

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[4],
        this,
        2
    ).apply {
        // Both elements are marked optional, which matches the defaults declared on Catalog.
        addElement(strings[1], true)
        addElement(strings[2], true)
    }

    override fun serialize(encoder: Encoder, value: Catalog) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        Catalog.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): Catalog {
        val serialDesc = descriptor
        var bitMask0 = 0
        var local0: String? = null
        var local1: List<Profile>? = null
        val input = decoder.beginStructure(serialDesc)
        // Sequential decoding reads every element in declared order without asking for indices.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(serialDesc, 0)
            local1 = input.decodeNullableSerializableElement(serialDesc, 1, ArrayListSerializer(ProfileSerializer))
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(serialDesc)) {
                    CompositeDecoder.DECODE_DONE -> {
                        break@loop
                    }
                    0 -> {
                        local0 = input.decodeStringElement(serialDesc, 0)
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        // The earlier value is passed in, so a repeated element can build on what
                        // was already read.
                        local1 = input.decodeNullableSerializableElement(serialDesc, 1, ArrayListSerializer(ProfileSerializer), local1)
                        bitMask0 = bitMask0 or 0x2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(serialDesc)
        // A missing name becomes an empty string, and a missing entries list stays null.
        return Catalog(local0 ?: "", local1)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        StringSerializer,
        ArrayListSerializer(ProfileSerializer).nullable
    )

    // Packed layout: each entry is preceded by its length, the first length is given separately
    private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
        val result = ArrayList<String>()
        var length = firstLength
        // Starting at -1 lets the increment skip the length character before each entry. For
        // example, with firstLength 3 and a six-character input, entry one is characters 0 to 2,
        // character 3 gives length 2, entry two is characters 4 and 5, and index then reaches 6
        // and stops.
        var index = -1
        while (true) {
            index++
            result.add(decodeString(key, decodeChars(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
        return result.toTypedArray()
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character entries get an extra xor before the keyed pass in decodeString.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 120
                1 -> 69
                2 -> 111
                3 -> 54
                4 -> 84
                5 -> 8
                else -> 112
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
