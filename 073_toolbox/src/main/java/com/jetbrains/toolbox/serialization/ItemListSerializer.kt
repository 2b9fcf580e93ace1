/*
 * Serializes and deserializes ItemList as a structure with one optional element at index 0, a list
 * of ConfigEntry values. The init block builds a small string table that supplies the descriptor's
 * serial name and element name. serialize opens a structure and hands the field writing to
 * ItemList.writeSelf. deserialize reads the element either in order or by index, records in a
 * bitmask which elements it saw, and passes that mask to the ItemList constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ItemListSerializer : GeneratedSerializer<ItemList> {

    /**
     * Assigned at the end of init, after the string table exists, because its names come from that
     * table.
     */
    override val descriptor: SerialDescriptor

    private val strings: Array<String>

    init {
        // Builds the string table from two packed blocks, each with its own key
        val decoded = Array(5) { "" }
        // index is the next slot in decoded, pos sits just before the next segment, and segment is
        // that segment's length.
        var index = 0
        var packed = ""
        var length = packed.length
        var segment = 7
        var pos = -1
        var secondPass = false
        while (true) {
            // Steps past the length character; pos starts at -1, so the first segment begins at
            // offset 0.
            pos++
            decoded[index++] = decode(if (secondPass) 97 else 27, unpack(packed.substring(pos, pos + segment)))
            pos += segment
            // The character right after a segment holds the next segment's length as its char
            // code.
            if (pos < length) {
                segment = packed[pos].code
                continue
            }
            if (secondPass) break
            packed = ""
            length = packed.length
            segment = 5
            pos = -1
            secondPass = true
        }
        strings = decoded
        // Declares one element; passing true to addElement marks it optional, so input may leave
        // it out.
        descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply { addElement(strings[3], true) }
    }

    override fun serialize(encoder: Encoder, value: ItemList) {
        val desc = descriptor
        val compositeEncoder = encoder.beginStructure(desc)
        ItemList.writeSelf(value, compositeEncoder, desc)
        compositeEncoder.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ItemList {
        val desc = descriptor
        // Bit 0 is set once element 0 has been read, and the constructor uses it to pick a
        // default.
        var bitMask0 = 0
        var input: List<ConfigEntry>? = null
        val compositeDecoder = decoder.beginStructure(desc)
        if (compositeDecoder.decodeSequentially()) {
            input = compositeDecoder.decodeSerializableElement(desc, 0, ArrayListSerializer(ConfigEntrySerializer))
            // Sequential decoding reads every element in order, so all bits are set to mark each
            // field present.
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val at = compositeDecoder.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        // The list read so far is passed back in, so a repeated element index is
                        // decoded with the earlier value on hand.
                        input = compositeDecoder.decodeSerializableElement(desc, 0,
                          ArrayListSerializer(ConfigEntrySerializer), input)
                        bitMask0 = bitMask0 or 1
                    }
                    else -> throw UnknownFieldException(at)
                }
            }
        }
        compositeDecoder.endStructure(desc)
        // The third argument fills the constructor's marker parameter.
        return ItemList(bitMask0, input, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ArrayListSerializer(ConfigEntrySerializer))

    private fun unpack(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character segment has its character XORed with 0x78; longer segments pass
        // through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 characters; for example, with key 27, i = 8 gives mask 85
            // and XOR value 27 xor 85 = 78.
            val mask = when (i % 7) {
                0 -> 76
                1 -> 85
                2 -> 53
                3 -> 78
                4 -> 19
                5 -> 77
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}
