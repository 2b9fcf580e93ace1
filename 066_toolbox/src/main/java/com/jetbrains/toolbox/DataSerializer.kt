/*
 * Serializes and deserializes FeatureFlag as a structure of two required elements: a boolean at
 * index 0 and a string at index 1. The init block first builds a small string table, then uses
 * three of its entries to name the serial class and both elements in the descriptor. serialize
 * wraps FeatureFlag's own write method in begin and end calls on one structure. deserialize reads
 * both elements in order, or in any order by index, and records which ones arrived in a bit mask
 * that it passes to the FeatureFlag constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.CompositeEncoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.HK
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

import kotlin.DeprecationLevel

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object DataSerializer : GeneratedSerializer<FeatureFlag> {
    /**
     * Interned strings filled once in init; only indices 0, 3 and 4 are read, to name the
     * descriptor and its elements.
     */
    private val strings: Array<String>
    /**
     * Element indices 0 and 1 here must match the indices that serialize, deserialize and
     * childSerializers use.
     */
    public override val descriptor: SerialDescriptor

    init {
        // Unpacks the encoded string table
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var blobLength = "".length
        var chunkLength = 7
        var offset = -1
        var key = 30
        var inSecondBlob = false
        // Each pass turns one chunk into a table entry; the offset++ at the top skips the
        // character that held the chunk's length.
        while (true) {
            offset++
            decoded[count++] = xorChunk(key, prepareChunk(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blobLength) {
                // The character just after a chunk gives the next chunk's length as its char code.
                chunkLength = blob[offset].code
                continue
            }
            if (inSecondBlob) {
                break
            }
            // When the first blob is used up, the loop switches once to a second blob with a new
            // key and a starting length of 7; the second switch ends the loop.
            inSecondBlob = true
            blob = ""
            blobLength = "".length
            chunkLength = 7
            offset = -1
            key = 61
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>

        // Serial name comes from strings[3], and the class declares 2 elements.
        val serialClassDesc: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 2)
        // Passing false marks the element as required rather than optional.
        serialClassDesc.addElement(strings[4], false)
        serialClassDesc.addElement(strings[0], false)
        descriptor = serialClassDesc
    }

    override fun serialize(encoder: Encoder, value: FeatureFlag) {
        var tmp0_desc: SerialDescriptor
        tmp0_desc = descriptor
        var tmp1_output: CompositeEncoder = encoder.beginStructure(tmp0_desc)
        FeatureFlag.`write$Self`(value, tmp1_output, tmp0_desc)
        tmp1_output.endStructure(tmp0_desc)
    }

    override fun deserialize(decoder: Decoder): FeatureFlag {
        var local1: FeatureFlag
        var local0: Boolean = false
        var local2: String? = null
        var tmp0_desc: SerialDescriptor = descriptor
        var tmp2_index: Int = 0
        var tmp3_bitMask0: Int = 0

        var it: CompositeDecoder = decoder.beginStructure(tmp0_desc)
        // Formats that decode sequentially give every element in index order, so both are read
        // directly and the mask is set to Int.MAX_VALUE to mark all fields as present.
        if (it.decodeSequentially()) {
            local0 = it.decodeBooleanElement(tmp0_desc, 0)
            local2 = it.decodeStringElement(tmp0_desc, 1)
            tmp3_bitMask0 = Int.MAX_VALUE
        } else {
            while (true) {
                // -1 means no more elements; any index other than 0 or 1 throws
                // UnknownFieldException.
                tmp2_index = it.decodeElementIndex(tmp0_desc)
                when (tmp2_index) {
                    (-1) -> {
                        break
                    }
                    (0) -> {
                        local0 = it.decodeBooleanElement(tmp0_desc, 0)
                        // Bit 1 marks the boolean and bit 2 the string; input holding only index 1
                        // leaves the mask at 2.
                        tmp3_bitMask0 = tmp3_bitMask0 or 1
                    }
                    (1) -> {
                        local2 = it.decodeStringElement(tmp0_desc, 1)
                        tmp3_bitMask0 = tmp3_bitMask0 or 2
                    }
                    else -> {
                        throw UnknownFieldException(tmp2_index)
                    }
                }
            }
        }
        it.endStructure(tmp0_desc)
        // The constructor gets the mask, so it can tell which fields the input actually held.
        local1 = FeatureFlag(tmp3_bitMask0, local0, local2, null)

        return local1
    }

    override fun childSerializers(): kotlin.Array<KSerializer<*>> {
        // Order matches the descriptor: the boolean serializer for index 0, the string serializer
        // for index 1.
        return arrayOf((BooleanSerializer as KSerializer<*>), (StringSerializer as KSerializer<*>))
    }

    override fun typeParametersSerializers(): kotlin.Array<KSerializer<*>> {
        return HK.a(this)
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk is first XORed with 0xc before the main pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun xorChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 characters and is combined with the key; at index 8 the
            // mask is 78, so with key 30 the character is XORed with 80.
            val mask = when (index % 7) {
                0 -> 32
                1 -> 78
                2 -> 27
                3 -> 63
                4 -> 107
                5 -> 85
                else -> 12
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal table entries share one instance.
        return String(chars).intern()
    }
}
