/*
 * Converts EuaAcceptance to and from any kotlinx.serialization format as a structure with one
 * optional, nullable string element at index 0. serialize passes the field writing to
 * EuaAcceptance.writeSelf. deserialize reads the element itself, records in a bit mask whether it
 * appeared, and then calls the seen1 constructor. Names in the descriptor come from a string table
 * built when the object initializes.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object EuaAcceptanceSerializer : GeneratedSerializer<EuaAcceptance> {
    /**
     * Must stay above descriptor, because object properties initialize top to bottom and the
     * descriptor initializer indexes this array.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The single entry lines up with element index 0 and accepts null, matching the nullable
     * version.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer.nullable)

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2], this, 1).apply {
            // true marks the element optional, so input without it still decodes and leaves the
            // version null.
            addElement(strings[4], true)
        }

    override fun serialize(encoder: Encoder, value: EuaAcceptance) {
        val compositeOutput = encoder.beginStructure(descriptor)
        EuaAcceptance.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): EuaAcceptance {
        val inputClassDesc = descriptor
        val compositeDecoder = decoder.beginStructure(inputClassDesc)
        var ver: String? = null
        var bitMask0 = 0

        // Formats that decode sequentially supply every element in order, so the one element is
        // read directly and every mask bit is set to mark it present.
        if (compositeDecoder.decodeSequentially()) {
            ver = compositeDecoder.decodeNullableSerializableElement(inputClassDesc, 0, StringSerializer)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Any index other than 0 or DECODE_DONE throws UnknownFieldException.
                when (val i = compositeDecoder.decodeElementIndex(inputClassDesc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // Bit 0x1 records that index 0 appeared; if the key repeats, the previous
                        // ver is passed back as the old value.
                        bitMask0 = bitMask0 or 0x1; ver = compositeDecoder.decodeNullableSerializableElement(inputClassDesc, 0, StringSerializer, ver)
                    } else -> throw UnknownFieldException(i)
                }
            }
        }

        compositeDecoder.endStructure(inputClassDesc)
        // When bit 0 is clear the constructor discards ver and stores null; for example, input
        // with no elements gives bitMask0 = 0 and a null version.
        return EuaAcceptance(bitMask0, ver, null)
    }

    // Strings are kept enciphered: each block starts with a chunk of fixed length,
    // every following chunk is prefixed by a char holding its length.
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>(5)
        decodeBlock("", 7, 70, result)
        decodeBlock("", 7, 11, result)
        return result.toTypedArray()
    }

    /**
     * Uses the same chunk walk as EuaAcceptance: a first chunk of firstLength chars, then each
     * later chunk is preceded by a char giving its length.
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

    private fun unmaskSingleChar(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a position mask chosen by i % 7.
     */
    private fun decipher(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 67
                1 -> 120
                2 -> 95
                3 -> 120
                4 -> 117
                5 -> 9
                else -> 63
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
