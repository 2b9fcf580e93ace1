/*
 * Serializes AddressPair as a two-element structure, and hands field writing and instance
 * construction to the companion's writeSelf and create. init builds the descriptor from names
 * taken from a private string table, so that table must be decoded before init runs. deserialize
 * handles two modes. In sequential mode it reads every element in order. In indexed mode it
 * records in a bitmask which elements appeared, and create later checks that mask for the required
 * host.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object AddressPairSerializer : GeneratedSerializer<AddressPair>
{
    /**
     * Object initializers run top to bottom, so declaring this above init makes strings[0..2]
     * available when the descriptor is built.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Has no initializer here and is assigned once, in init.
     */
    override val descriptor: SerialDescriptor

    override fun deserialize(decoder: Decoder): AddressPair
    {
        var i: Int
        var hostVar: String? = null
        var labelVar: String? = null
        // Bit 0 records host and bit 1 records label, matching the bits create tests.
        var bitMask0 = 0

        val decoderInput: CompositeDecoder = decoder.beginStructure(descriptor)

        // In sequential mode the decoder supplies every element in declaration order, so both are
        // read unconditionally and the mask is set to all ones, which makes create treat each
        // field as present.
        if (decoderInput.decodeSequentially()) {
            hostVar = decoderInput.decodeStringElement(descriptor, 0)
            labelVar = decoderInput.decodeStringElement(descriptor, 1)
            bitMask0 = Int.MAX_VALUE
        }
        else mainLoop@ while (true) {
            // Returns the next element index present in the input, or DECODE_DONE; a repeated
            // index overwrites the earlier value and leaves its bit set.
            i = decoderInput.decodeElementIndex(descriptor)
            when (i) {
                0 -> {
                    hostVar = decoderInput.decodeStringElement(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                }
                1 -> {
                    labelVar = decoderInput.decodeStringElement(descriptor, 1)
                    bitMask0 = bitMask0 or 2
                }
                // Any other index is not in the descriptor and ends decoding with
                // UnknownFieldException.
                CompositeDecoder.DECODE_DONE -> break@mainLoop
                else -> throw UnknownFieldException(i)
            }
        }
        // Closes the structure opened by beginStructure; this must happen before the instance is
        // built.
        decoderInput.endStructure(descriptor)
        // For input holding only the label the mask is 2, so create throws MissingFieldException.
        return AddressPair.create(bitMask0, hostVar, labelVar)
    }

    override fun serialize(encoder: Encoder, value: AddressPair)
    {
        val out = encoder.beginStructure(descriptor)
        // writeSelf decides whether the label is emitted; this method only opens and closes the
        // structure around it.
        AddressPair.writeSelf(value, out, descriptor)
        out.endStructure(descriptor)
    }
    /**
     * The order must match descriptor indices 0 and 1, and both elements are strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer())
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    init
    {
        // The element count of 2 must equal the number of addElement calls that follow.
        val generated = PluginGeneratedSerialDescriptor(strings[0], this, 2)
        generated.addElement(strings[1], isOptional = false)
        // The label is optional, matching its constructor default of "".
        generated.addElement(strings[2], @Suppress("SimplifyBooleanWithConstants")true)
        @Suppress("JoinDeclarationAndAssignment")
        descriptor = generated
    }

    /** Decodes the string table: each chunk of the packed text is followed by the length of the next one. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String>
    {
        val table = arrayOfNulls<String>(6)
        // Fills this serializer's own six-entry table, separate from the one in AddressPair, using
        // its own lengths and keys.
        val count = readChunks("", 26, 13, table, 0)
        readChunks("", 7, 24, table, count)
        return table as Array<String>
    }

    private fun readChunks(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int
    {
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            // Skips the length character that ends the previous chunk; at the start, the increment
            // moves position from -1 to 0.
            position++
            table[count++] = decode(key, unmask(packed.substring(position, position + length)))
            position += length
            // Otherwise the character at position gives the length of the next chunk.
            if (position >= packed.length) return count
            length = packed[position].code
        }
    }

    private fun unmask(text: String): CharArray
    {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get an extra xor with 0x45.
            chars[0] = (chars[0].code xor 0x45).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String
    {
        for (index in chars.indices) {
            // The salt cycles with period 7; for index 9, 9 % 7 = 2 gives salt 97.
            val salt = when (index % 7) {
                0 -> 82
                1 -> 5
                2 -> 97
                3 -> 69
                4 -> 119
                5 -> 112
                else -> 69
            }
            // Each character is xored with key xor salt, so applying decode twice with the same
            // key restores the input.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
