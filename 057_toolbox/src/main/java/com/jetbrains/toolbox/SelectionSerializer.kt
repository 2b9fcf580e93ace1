/*
 * Converts Selection to and from a two-element structure: a String name at index 0 and a Boolean
 * enabled flag at index 1. The descriptor's serial and element names come from a table that
 * decodeStrings builds when the object loads. serialize opens a structure and lets
 * Selection.write$Self emit both elements. deserialize gathers the elements into locals, records
 * which arrived in a bit mask, and hands everything to Selection's mask-checking constructor,
 * which throws if a field is missing.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SelectionSerializer : GeneratedSerializer<Selection> {
    /**
     * Must stay above descriptor so that the table exists when the descriptor's names are looked
     * up.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The element count of 2 and the order of the addElement calls fix indices 0 and 1, which
     * write$Self and deserialize rely on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
        addElement(strings[0], false)
        addElement(strings[2], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order matches the element indices: String for name, Boolean for enabled.
        return arrayOf(String.serializer(), Boolean.serializer())
    }

    override fun serialize(encoder: Encoder, value: Selection) {
        val serialDesc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        Selection.`write$Self`(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): Selection {
        var local0: String? = null
        // This is only a placeholder. The mask, not this value, decides whether enabled counts as
        // present.
        var local1: Boolean = false
        val descriptor: SerialDescriptor = descriptor
        var bitMask0: Int = 0
        val input = decoder.beginStructure(descriptor)
        // In sequential mode both elements are read in order and the mask is set to all ones, so
        // the constructor's presence checks pass.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(descriptor, 0)
            local1 = input.decodeBooleanElement(descriptor, 1)
            bitMask0 = Integer.MAX_VALUE
        } else {
            while (true) {
                // Yields element indices in input order until -1 marks the end, and any index
                // above 1 is rejected. A repeated index overwrites the earlier value and sets the
                // same bit again.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        local0 = input.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = input.decodeBooleanElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Example: input carrying only enabled gives mask 2, so the constructor throws for the
        // missing name before it touches local0.
        return Selection(bitMask0, local0, local1, null)
    }

    // Serial and element names are stored encoded and decoded once on load.
    private fun decodeStrings(): Array<String> {
        // Six slots: the descriptor reads index 5 for its serial name and indices 0 and 2 for its
        // elements.
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 4
        var position = -1
        var seed = 96
        var secondPart = false
        // The first chunk's length comes from chunkLength, and each later length is the code of
        // the character after the previous chunk. A second source is processed once with its own
        // length and seed.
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
            chunkLength = 5
            position = -1
            seed = 124
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        // Only one-character chunks get this extra fixed XOR before decrypt.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The seven keys repeat by index modulo 7, and each is combined with the seed before
            // the XOR.
            val key = when (index % 7) {
                0 -> 105
                1 -> 103
                2 -> 125
                3 -> 97
                4 -> 44
                5 -> 65
                else -> 33
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
