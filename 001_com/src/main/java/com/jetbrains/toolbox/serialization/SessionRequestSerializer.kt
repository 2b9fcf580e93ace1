/*
 * Serializes ModeOption as a structure with one element, index 0, holding a ConnectionMode that is
 * encoded through ConnectionModeSerializer. Writing is handed to ModeOption.writeSelf. Reading
 * decodes element 0, records in a bitmask whether it was seen, and builds ModeOption from that
 * mask and the mode. As in ConnectionModeSerializer, the descriptor's names come from a string
 * table filled by decodeStrings before init runs.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SessionRequestSerializer : GeneratedSerializer<ModeOption> {
    /**
     * This must stay above the init block, which reads slot 4 for the serial name and slot 1 for
     * the single element name.
     */
    private val strings: Array<String?> = decodeStrings()

    override val descriptor: SerialDescriptor

    init {
        // The single element declared here is the one that deserialize reads and childSerializers
        // lists.
        val serialDescriptor = PluginGeneratedSerialDescriptor(strings[4]!!, this, 1)
        serialDescriptor.addElement(strings[1]!!, false)
        descriptor = serialDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: ModeOption) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Field output is handed to ModeOption.writeSelf, which must run between beginStructure
        // and endStructure.
        ModeOption.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ModeOption {
        val desc = descriptor
        // When this is null, the loop below stops right after element 0 is read instead of waiting
        // for the end marker.
        val token: String? = AppDescriptor.token()
        // Bit 0 set means element 0 was read. The mask is passed on to ModeOption's constructor.
        var seen = 0
        var mode: ConnectionMode? = null
        val input = decoder.beginStructure(desc)
        // Sequential decoding reads the one element and skips the index loop
        var finished = false
        if (input.decodeSequentially()) {
            mode = input.decodeSerializableElement(desc, 0, ConnectionModeSerializer)
            // Sequential input promises every element in order, so all bits are marked as present.
            seen = Int.MAX_VALUE
            finished = true
        }
        if (!finished) {
            loop@ while (true) {
                // -1 marks the end of the structure. 0 is the only known element, and any other
                // index throws UnknownFieldException.
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // The earlier value is passed in so that a repeated element can build on
                        // it. On the first read it is null.
                        mode = input.decodeSerializableElement(desc, 0, ConnectionModeSerializer, mode)
                        // For example, seen starts at 0 and becomes 1 here, and a repeated element
                        // leaves it at 1.
                        seen = seen or 1
                        if (token == null) {
                            break@loop
                        }
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // This runs after both the sequential path and the loop. An exception above skips it.
        input.endStructure(desc)
        // If element 0 never appeared, mode stays null and seen stays 0.
        return ModeOption(seen, mode, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The serializer for the only element, at index 0.
        return arrayOf<KSerializer<*>>(ConnectionModeSerializer)
    }

    // Builds the string table from two packed sources split into length-prefixed chunks
    private fun decodeStrings(): Array<String?> {
        // This uses the same chunk scheme as ConnectionModeSerializer's table, but with five slots
        // and its own starting length and key for each pass.
        val table = arrayOfNulls<String>(5)
        var count = 0
        var source = ""
        var chunkLength = 5
        var key = 93
        var secondPass = false
        var offset = 0
        while (true) {
            val chunk = source.substring(offset, offset + chunkLength)
            table[count++] = decode(key, unmask(chunk))
            offset += chunkLength
            if (offset < source.length) {
                chunkLength = source[offset].code
                offset++
            } else if (!secondPass) {
                source = ""
                chunkLength = 7
                key = 2
                secondPass = true
                offset = 0
            } else {
                return table
            }
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Single-character chunks are also XORed with 0x52 before decode runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven positions and is XORed with the pass key. For example,
            // key 93 with mask 68 gives 25 at position 0.
            val mask = when (index % 7) {
                0 -> 68
                1 -> 126
                2 -> 68
                3 -> 48
                4 -> 89
                5 -> 115
                else -> 82
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern() makes equal names share one pooled String instance.
        return String(chars).intern()
    }
}
