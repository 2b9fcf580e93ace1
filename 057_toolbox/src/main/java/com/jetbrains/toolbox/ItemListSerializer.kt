/*
 * Maps ItemList to a structure with one required element, index 0, holding the list. serialize
 * opens a structure on the descriptor, lets ItemList.write emit the element and then closes the
 * structure. deserialize reads the element either in one sequential pass or by index until the
 * decoder reports the end. It records presence in a bit mask and hands that mask to ItemList's
 * marker constructor, which throws if bit 0 is clear. The descriptor's name and element name come
 * from a string table decoded like ItemList's, so strings must stay declared above descriptor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import com.jetbrains.toolbox.model.ChannelOption
import com.jetbrains.toolbox.model.ItemSerializers

object ItemListSerializer : GeneratedSerializer<ItemList> {
    private val strings: Array<String> = arrayOfNulls<String>(5).let { table ->
        val count = table.unpack(0, "", 5, 88)
        // The second blob fills slots starting where the first call stopped, and all five slots
        // must end up filled.
        table.unpack(count, "", 6, 61)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    // Each entry of the blob is a length char followed by that many enciphered chars
    private fun Array<String?>.unpack(start: Int, blob: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            this[count++] = blob.substring(offset, offset + length).decode(key)
            offset += length
            if (offset >= blob.length) return count
            length = blob[offset].code
            offset++
        }
    }

    private fun String.decode(key: Int): String {
        val chars = toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x6f).toChar()
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 79
                1 -> 90
                2 -> 17
                3 -> 76
                4 -> 127
                5 -> 28
                else -> 111
            }
            // Each char is XORed with key xor a mask chosen by index % 7; a one-char string also
            // gets the extra XOR with 0x6f above.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * There is one element, and false marks it as required.
     */
    override public val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 1).also { descriptor ->
        descriptor.addElement(strings[3], false)
    }

    override public fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ArrayListSerializer(ItemSerializers))

    override public fun serialize(encoder: Encoder, value: ItemList) { val desc = descriptor; val compositeOutput = encoder.beginStructure(desc); ItemList.write(value, compositeOutput, desc); compositeOutput.endStructure(desc) }

    override public fun deserialize(decoder: Decoder): ItemList {
        val desc = descriptor; var seen = 0; var item_0 : List<ChannelOption>? = null; val compositeDecoder = decoder.beginStructure(desc)
        if (compositeDecoder.decodeSequentially()) {
            item_0 = compositeDecoder.decodeSerializableElement(desc, 0, ArrayListSerializer(ItemSerializers))
            // Sequential mode reads every element in order, so all bits are set and the
            // constructor's bit-0 check passes.
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = compositeDecoder.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {item_0 = compositeDecoder.decodeSerializableElement(desc, 0, ArrayListSerializer(ItemSerializers), item_0);
                    // The earlier value is passed in, so a repeated element gets it; bit 0 stays
                    // set either way.
                    seen = seen or 1}
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(desc)
        // The trailing null fills the marker parameter, and the mask alone decides whether the
        // list counts as read.
        return ItemList(seen, item_0, null)
    }}
