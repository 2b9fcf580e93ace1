/*
 * Serializes ItemAction values as their ordinal numbers against an enum descriptor. The
 * descriptor's serial name and its four entry names come from encoded string blobs, which are
 * decoded when the object is initialized. The strings property must be initialized before
 * descriptor, which reads it by index, so the order of those two declarations matters. Both
 * serialize and deserialize go through that descriptor, turning an ordinal into an element index
 * and back.
 */
@file:OptIn(InternalSerializationApi::class)
// The enum descriptor class is internal to the serialization library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object EnumOrdinalSerializer :
    GeneratedSerializer<ItemAction> {
    // Descriptor names are stored encoded and decoded when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * The count 4 passed here must equal the number of addElement calls below, and entries must be
     * added in ItemAction declaration order, because only the position is encoded.
     */
    override val descriptor: SerialDescriptor = EnumDescriptor(strings[4], 4).apply {
        addElement(strings[2], false)
        addElement(strings[5], false)
        addElement(strings[6], false)
        addElement(strings[7], false)
    }

    override fun serialize(encoder: Encoder, value: ItemAction) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    /**
     * The decoded index is used directly as a position in values(), so it has to lie between 0 and
     * the enum's size minus one.
     */
    override fun deserialize(decoder: Decoder): ItemAction = ItemAction.values()[decoder.decodeEnum(descriptor)]

    override fun childSerializers(): Array<KSerializer<*>> = emptyArray()

    // Each blob holds length-prefixed segments; the first segment's length is given separately
    private fun decodeStrings(): Array<String> {
        // Eight slots hold the segments of both blobs in order, and the descriptor reads only
        // indices 2, 4, 5, 6 and 7.
        val result = arrayOfNulls<String>(8)
        var count = 0
        for ((data, firstLength, key) in listOf(Triple("", 7, 71), Triple("", 8, 48))) {
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = decode(key, data.substring(index, index + length))
                index += length
                if (index >= data.length) {
                    break
                }
                // The character after each segment gives the next segment's length as its char
                // code.
                length = data[index++].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 78
                1 -> 127
                2 -> 46
                3 -> 3
                4 -> 112
                5 -> 1
                else -> 37
            }
            // Example: with key 71 at position 8, 8 % 7 = 1 selects mask 127, so the char is XORed
            // with 71 xor 127 = 56.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
