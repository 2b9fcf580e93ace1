/*
 * Serializes TriAddress as a three-element structure, and leaves field writing and construction to
 * TriAddress.writeSelf and TriAddress.create. The element names and the serial name come from a
 * private seven-entry string table, which must be decoded before init builds the descriptor.
 * Decoding reads all three elements in sequential mode. Otherwise it loops over element indices,
 * sets bit 0, 1 or 2 for host, label and githubName, and passes that mask to create, which rejects
 * input lacking host.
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
object TriAddressSerializer : GeneratedSerializer<TriAddress>
{
    /**
     * Declared above init, so the table is decoded before init reads entries 1, 2, 3 and 6.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Assigned exactly once, in init.
     */
    override val descriptor: SerialDescriptor

    override fun deserialize(decoder: Decoder): TriAddress
    {
        var i: Int
        var hostVar: String? = null
        var labelVar: String? = null
        var githubNameVar: String? = null
        // Bits 0, 1 and 2 mark host, label and githubName, the same bits TriAddress.create tests.
        var bitMask0 = 0

        val decoderInput: CompositeDecoder = decoder.beginStructure(descriptor)

        // When the decoder reports sequential mode, all three elements arrive in order, so none is
        // optional at this level.
        if (decoderInput.decodeSequentially()) {
            hostVar = decoderInput.decodeStringElement(descriptor, 0)
            labelVar = decoderInput.decodeStringElement(descriptor, 1)
            githubNameVar = decoderInput.decodeStringElement(descriptor, 2)
            // Int.MAX_VALUE sets every bit, so create uses each decoded value rather than a
            // default.
            bitMask0 = Int.MAX_VALUE
        }
        else mainLoop@ while (true) {
            // Fields may arrive in any order; a later duplicate replaces the earlier value.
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
                // This branch records githubName; without bit 4, create falls back to "".
                2 -> {
                    githubNameVar = decoderInput.decodeStringElement(descriptor, 2)
                    bitMask0 = bitMask0 or 4
                }
                // DECODE_DONE ends the loop; any index outside 0..2 throws UnknownFieldException.
                CompositeDecoder.DECODE_DONE -> break@mainLoop
                else -> throw UnknownFieldException(i)
            }
        }
        // The structure is closed before construction, so a missing host is reported only after
        // all input is consumed.
        decoderInput.endStructure(descriptor)
        // For example, a mask of 3 (host and label) yields githubName "".
        return TriAddress.create(bitMask0, hostVar, labelVar, githubNameVar)
    }

    override fun serialize(encoder: Encoder, value: TriAddress)
    {
        val out = encoder.beginStructure(descriptor)
        // Optional fields equal to "" may be left out here, depending on
        // shouldEncodeElementDefault.
        TriAddress.writeSelf(value, out, descriptor)
        out.endStructure(descriptor)
    }
    /**
     * Three string serializers, in the order of descriptor indices 0, 1 and 2.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer(), String.serializer())
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    init
    {
        // The element count of 3 must match the three addElement calls.
        val generated = PluginGeneratedSerialDescriptor(strings[2], this, 3)
        // Index 0 is required, and only its absence makes create throw.
        generated.addElement(strings[6], isOptional = false)
        generated.addElement(strings[3], @Suppress("SimplifyBooleanWithConstants")true)
        // Indices 1 and 2 are optional, matching the "" defaults in the TriAddress constructor.
        generated.addElement(strings[1], @Suppress("SimplifyBooleanWithConstants")true)
        @Suppress("JoinDeclarationAndAssignment")
        descriptor = generated
    }

    /** Decodes the string table: each chunk of the packed text is followed by the length of the next one. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String>
    {
        val table = arrayOfNulls<String>(7)
        // The two runs fill one seven-entry table; the second starts at the count the first
        // returns.
        val count = readChunks("", 5, 66, table, 0)
        readChunks("", 7, 59, table, count)
        return table as Array<String>
    }

    private fun readChunks(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int
    {
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            // Moves past the separator character; on the first pass it moves position from -1 to
            // 0.
            position++
            table[count++] = decode(key, unmask(packed.substring(position, position + length)))
            position += length
            // Ends when the chunk just read reaches the end of the packed text.
            if (position >= packed.length) return count
            length = packed[position].code
        }
    }

    private fun unmask(text: String): CharArray
    {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get this extra xor with 0x53.
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String
    {
        for (index in chars.indices) {
            // Period-7 salt; for index 10, 10 % 7 = 3 selects 60.
            val salt = when (index % 7) {
                0 -> 81
                1 -> 41
                2 -> 98
                3 -> 60
                4 -> 39
                5 -> 36
                else -> 83
            }
            // Each character is xored with key xor salt; running the same step again would undo
            // it.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
