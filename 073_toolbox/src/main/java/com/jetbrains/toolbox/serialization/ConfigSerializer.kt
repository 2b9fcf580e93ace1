/*
 * Converts TextConfig to and from kotlinx.serialization formats as a four-element structure: two
 * lists of Item values handled by ItemSerializer, then two strings. The object builds a string
 * table once, and the descriptor takes the serial name and element names from it. Writing hands
 * the fields to TextConfig.writeSelf. Reading gathers the fields into locals, records which ones
 * arrived in a bitmask, and passes both to TextConfig's bitmask constructor. beginStructure and
 * endStructure bracket every read and write.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ConfigSerializer : GeneratedSerializer<TextConfig> {
    /**
     * Must stay declared above descriptor: object properties initialise in order, so moving it
     * below would leave the table null when addElement dereferences it.
     */
    private val strings: Array<String?> = decodeStrings()

    /**
     * Four elements, indices 0 to 3 in the order added; the true flag marks each as optional, so a
     * format may omit it. These indices must match childSerializers and the when branches in
     * deserialize.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[7]!!, this, 4).apply {
            addElement(strings[0]!!, true)
            addElement(strings[6]!!, true)
            addElement(strings[1]!!, true)
            addElement(strings[4]!!, true)
        }

    /**
     * Order matches descriptor indices: item lists for 0 and 1, strings for 2 and 3.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            ArrayListSerializer(ItemSerializer),
            ArrayListSerializer(ItemSerializer),
            StringSerializer,
            StringSerializer
            )

    override fun serialize(encoder: Encoder, value: TextConfig) {
        val structure: CompositeEncoder = encoder.beginStructure(descriptor)
        TextConfig.writeSelf(value, structure, descriptor)
        structure.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TextConfig {
        val structure: CompositeDecoder = decoder.beginStructure(descriptor)
        // Bit n is set once element n is read; e.g. input holding only elements 0 and 3 gives 1 or
        // 8 = 9, which tells the constructor that elements 1 and 2 were absent.
        var bitMask0 = 0
        var local0: List<Nothing>? = null
        var local1: List<Nothing>? = null
        var local2: String? = null
        var local3: String? = null
        // The decoder chooses sequential mode when it guarantees every element arrives in index
        // order, so no index lookup is needed.
        if (structure.decodeSequentially()) {
            local0 = structure.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ItemSerializer)) as List<Nothing>?
            local1 = structure.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ItemSerializer)) as List<Nothing>?
            local2 = structure.decodeStringElement(descriptor, 2)
            local3 = structure.decodeStringElement(descriptor, 3)
            // All bits set, marking every element as present.
            bitMask0 = Int.MAX_VALUE
        } else {
            while (true) {
                val index = structure.decodeElementIndex(descriptor)
                // DECODE_DONE ends the loop; any index above 3 raises UnknownFieldException.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        // The earlier value is passed in so that formats supporting it can merge a
                        // key repeated in the input.
                        local0 = structure.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ItemSerializer), local0) as List<Nothing>?
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = structure.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ItemSerializer), local1) as List<Nothing>?
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        local2 = structure.decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        local3 = structure.decodeStringElement(descriptor, 3)
                        bitMask0 = bitMask0 or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        structure.endStructure(descriptor)
        // The trailing null fills the serialization marker parameter.
        return TextConfig(bitMask0, local0, local1, local2, local3, null)
    }

    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(8)
        // Two blobs fill the eight-slot table; the second starts at the slot index returned by the
        // first.
        val next = decodeBlob("", 26, 49, table, 0)
        decodeBlob("", 25, 4, table, next)
        return table
    }

    // The first segment length is given; every later segment is prefixed by a length char
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        // Each segment is decoded into the next table slot. The char after a segment gives the
        // next segment's length as its code. For example, with firstLength 26 the first segment
        // spans offsets 0 to 25, the char at 26 holds the next length, and that segment starts at
        // 27. Returns the first unused slot.
        var next = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[next++] = decodeSegment(key, blob.substring(offset, offset + length).toCharArray())
            offset += length
            if (offset >= blob.length) return next
            length = blob[offset].code
            offset++
        }
    }

    private fun decodeSegment(key: Int, chars: CharArray): String {
        // A one-char segment gets an extra XOR before the main loop.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x5d).toChar()
        for (index in chars.indices) {
            // Mask repeats every seven positions; e.g. index 8 gives 8 % 7 = 1, mask 2, so with
            // key 49 the char is XORed with 49 xor 2 = 51.
            val mask = when (index % 7) {
                0 -> 48
                1 -> 2
                2 -> 99
                3 -> 104
                4 -> 80
                5 -> 57
                else -> 93
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
