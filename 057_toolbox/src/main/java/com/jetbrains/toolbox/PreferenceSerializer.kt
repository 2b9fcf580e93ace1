/*
 * Serializes and deserializes ValueMessage as a one-element structure whose only element is a
 * Selection handled by SelectionSerializer. The descriptor's serial name and element name are read
 * from a string table that decodeStrings builds when the object loads. Writing is handed to
 * ValueMessage.write$Self between beginStructure and endStructure. Reading collects the element
 * and a bit mask of which elements arrived, then passes both to ValueMessage's constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object PreferenceSerializer : GeneratedSerializer<ValueMessage> {
    /**
     * Must stay above descriptor, because property initialisers run top to bottom and descriptor
     * indexes into this table.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 1).apply {
        addElement(strings[3], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(SelectionSerializer)
    }

    override fun serialize(encoder: Encoder, value: ValueMessage) {
        val serialDesc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        ValueMessage.`write$Self`(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): ValueMessage {
        var local0: Selection? = null
        val descriptor: SerialDescriptor = descriptor
        var bitMask0: Int = 0
        val input = decoder.beginStructure(descriptor)
        // When the format promises every element in declaration order, the index loop is skipped
        // and all mask bits are set, since the element is taken as present.
        if (input.decodeSequentially()) {
            local0 = input.decodeSerializableElement(descriptor, 0, SelectionSerializer)
            bitMask0 = Integer.MAX_VALUE
        } else {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        // The current value is passed in as the previous one, so an element that
                        // appears twice is decoded with the earlier result available to the
                        // decoder.
                        local0 = input.decodeSerializableElement(descriptor, 0, SelectionSerializer, local0)
                        bitMask0 = bitMask0 or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Bit 0 of the mask records whether element 0 was seen, and the third argument is always
        // null here.
        return ValueMessage(bitMask0, local0, null)
    }

    // Serial and element names are stored encoded and decoded once on load.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 5
        var position = -1
        var seed = 28
        var secondPart = false
        // Each pass reads a chunk starting one past position, sized by chunkLength. The character
        // that follows the chunk sets the next chunk's length. When the first source runs out, the
        // loop restarts once on a second source with its own starting length and seed, then stops.
        while (true) {
            position++
            decoded[count++] = decrypt(seed, toChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (secondPart) break
            encoded = ""
            length = encoded.length
            chunkLength = 12
            position = -1
            seed = 109
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    /**
     * Only a one-character chunk gets this extra fixed XOR, before the shared per-position XOR in
     * decrypt.
     */
    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with the seed combined with one of seven keys, picked by its index
     * modulo 7. Interning lets equal names share one instance.
     */
    private fun decrypt(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 62
                1 -> 11
                2 -> 104
                3 -> 122
                4 -> 29
                5 -> 95
                else -> 112
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
