/*
 * Converts ListPair to and from a structure of two optional string-list elements, reading index 0
 * into bv and index 1 into inv. Writing goes through ListPair.writeSelf. Reading collects
 * whichever elements appear, marks each one in its own mask bit, and passes both lists and the
 * mask to ListPair's four-argument constructor. Names in the descriptor come from a string table
 * built before the descriptor.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object PairListSerializer : GeneratedSerializer<ListPair> {
    /**
     * Must stay above descriptor, because object properties initialize top to bottom and the
     * descriptor initializer indexes this array.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Order matches the element indices, index 0 then index 1, and both are ArrayList-backed
     * string lists.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer))

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
            addElement(strings[0], true)
            addElement(strings[5], true)
        }

    override fun serialize(encoder: Encoder, value: ListPair) {
        val compositeOutput = encoder.beginStructure(descriptor)
        ListPair.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ListPair {
        val inputClassDesc = descriptor
        val compositeDecoder = decoder.beginStructure(inputClassDesc)
        var bv: List<String>? = null
        var inv: List<String>? = null
        var bitMask0 = 0

        // In sequential mode both lists are read in index order, and the mask becomes
        // Int.MAX_VALUE to mark both as present.
        if (compositeDecoder.decodeSequentially()) {
            bv = compositeDecoder.decodeSerializableElement(inputClassDesc, 0, ArrayListSerializer(StringSerializer))
            inv = compositeDecoder.decodeSerializableElement(inputClassDesc, 1, ArrayListSerializer(StringSerializer))
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Elements may arrive in any order or be missing. DECODE_DONE ends the loop, and
                // any index other than 0 or 1 throws UnknownFieldException.
                when (val i = compositeDecoder.decodeElementIndex(inputClassDesc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // Bit 0x1 marks index 0 as seen; if the key repeats, the previous bv is
                        // passed back as the old value.
                        bitMask0 =
                            bitMask0 or 0x1; bv = compositeDecoder.decodeSerializableElement(inputClassDesc, 0, ArrayListSerializer(StringSerializer), bv)
                    }
                    1 -> {
                        // Bit 0x2 marks index 1; if only this element appears, bitMask0 ends as 2
                        // and bv stays null.
                        bitMask0 = bitMask0 or 0x2; inv = compositeDecoder.decodeSerializableElement(inputClassDesc, 1, ArrayListSerializer(StringSerializer), inv)
                    } else -> throw UnknownFieldException(i)
                }
            }
        }

        compositeDecoder.endStructure(inputClassDesc)
        // A list that never appeared reaches the constructor as null, together with its clear bit.
        return ListPair(bitMask0, bv, inv, null)
    }

    // Strings are kept enciphered: each block starts with a chunk of fixed length,
    // every following chunk is prefixed by a char holding its length.
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>(6)
        decodeBlock("", 6, 105, result)
        decodeBlock("", 5, 82, result)
        return result.toTypedArray()
    }

    /**
     * Reads chunks left to right until index reaches the end of packed; each chunk after the first
     * takes its length from the char just before it.
     */
    private fun decodeBlock(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var index = 0
        var length = firstLength
        while (true) {
            out += decipher(key, unmaskSingleChar(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return
            length = packed[index].code
            index++
        }
    }

    /**
     * Only one-char chunks get an extra XOR with a fixed constant before deciphering.
     */
    private fun unmaskSingleChar(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    /**
     * The mask for position i is chosen by i % 7, so position 9 uses the same mask as position 2.
     */
    private fun decipher(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 116
                1 -> 2
                2 -> 126
                3 -> 109
                4 -> 124
                5 -> 85
                else -> 27
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
