/*
 * Reads and writes FeedData as a four-element structure: a string, a list of strings, a nullable
 * SettingsConfig and a string-to-string map. The element names come from a string table that is
 * decoded when the object loads. deserialize collects the values and a bitmask of which elements
 * arrived, then passes both to the FeedData constructor. serialize hands the element writes to
 * FeedData.writeSelf between beginStructure and endStructure. The strings property is declared
 * before the init block, so the table is filled before the descriptor reads it.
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
import c.b.d.LinkedHashMapSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
object FeedDataSerializer : GeneratedSerializer<FeedData> {
    private val strings: Array<String> = decodeStrings()

    override final val descriptor: SerialDescriptor

    init {
        // All four elements are registered as optional (the true argument), at indices 0 to 3 in
        // order; deserialize and childSerializers use the same indices.
        descriptor = PluginGeneratedSerialDescriptor(strings[6], this, 4).apply {
            addElement(strings[1], true)
            addElement(strings[4], true)
            addElement(strings[2], true)
            addElement(strings[7], true)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        // Serializers are listed in element order, and the config entry is wrapped with nullable
        // so element 2 may hold null.
        return arrayOf(StringSerializer, ArrayListSerializer(StringSerializer), ConfigSerializer.nullable, LinkedHashMapSerializer(StringSerializer, StringSerializer))
    }

    override fun deserialize(decoder: Decoder): FeedData {
        // The guard is only compared with null, and that result chooses between the two decoding
        // paths below.
        val guard = FeedItem.getGuard()
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        // seen is a bitmask in which the values 1, 2, 4 and 8 mark elements 0 to 3; input holding
        // only elements 1 and 3 ends with seen = 2 or 8 = 10.
        var seen = 0
        var str: String? = null
        var list: List<String>? = null
        var config: SettingsConfig? = null
        var map: Map<String, String>? = null
        run {
            // Sequential mode reads all four elements in order without asking for indices and sets
            // seen to Int.MAX_VALUE, which sets every bit; without a guard decoding ends here, and
            // with one it goes on into the index loop.
            if (composite.decodeSequentially()) {
                str = composite.decodeStringElement(descriptor, 0)
                list = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(StringSerializer))
                config = composite.decodeNullableSerializableElement(descriptor, 2, ConfigSerializer)
                map = composite.decodeSerializableElement(descriptor, 3, LinkedHashMapSerializer(StringSerializer, StringSerializer))
                seen = Int.MAX_VALUE
                if (guard == null) {
                    return@run
                }
            }
            while (true) {
                val index: Int = composite.decodeElementIndex(descriptor)
                // An index of -1 from decodeElementIndex ends the structure, and any other index
                // outside 0 to 3 is rejected.
                if (index == -1) {
                    break
                }
                if (index !in 0..3) throw UnknownFieldException(index)
                // With a guard present, each element falls through to the following ones
                if (index == 0) {
                    str = composite.decodeStringElement(descriptor, 0)
                    seen = seen or 1
                    if (guard == null) {
                        continue
                    }
                }
                if (index <= 1) {
                    // Passing the earlier list as the old value lets the decoder merge a repeated
                    // element 1 with it or replace it.
                    list = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(StringSerializer), list)
                    seen = seen or 2
                    if (guard == null) {
                        continue
                    }
                }
                if (index <= 2) {
                    config = composite.decodeNullableSerializableElement(descriptor, 2, ConfigSerializer, config)
                    seen = seen or 4
                    if (guard == null) {
                        continue
                    }
                }
                map = composite.decodeSerializableElement(descriptor, 3, LinkedHashMapSerializer(StringSerializer, StringSerializer), map)
                seen = seen or 8
                // With a guard the loop stops after the single pass that reached element 3;
                // without one it goes back for the next index.
                if (guard != null) {
                    break
                }
            }
        }
        composite.endStructure(descriptor)
        // The trailing null fills the serialization marker parameter.
        return FeedData(seen, str, list, config, map, null)
    }

    override fun serialize(encoder: Encoder, value: FeedData) {
        val composite = encoder.beginStructure(descriptor)
        FeedData.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    // Unpacks the encoded string table
    private fun decodeStrings(): Array<String> {
        // Eight slots are filled, and the second unpack call appends at the index returned by the
        // first.
        val table = arrayOfNulls<String>(8)
        val count = unpack("", 5, 35, table, 0)
        unpack("", 61, 69, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Splits data into consecutive chunks: the first is firstLength chars long, and each later
     * chunk is preceded by one char whose code gives that chunk's length. Each chunk is decoded
     * with key and stored from start upward, and the return value is the next free index.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[count++] = decode(key, data.substring(offset, offset + length))
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    /**
     * Each char is XORed with key xor a mask chosen by its position mod 7, so the masks repeat
     * every seven chars; index 8 gives 8 % 7 = 1 and mask 44. A one-char input is first XORed with
     * 0x74 as well, and the result is interned.
     */
    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 6
                1 -> 44
                2 -> 33
                3 -> 24
                4 -> 47
                5 -> 4
                else -> 116
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
