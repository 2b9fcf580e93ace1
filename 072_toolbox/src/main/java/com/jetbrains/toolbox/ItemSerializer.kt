/*
 * Serializes and deserializes Item with kotlinx.serialization as a structure of three string
 * elements. Their serial names come from a string table decoded once when the object initializes.
 * Deserialization reads the three elements in order when the decoder allows sequential decoding.
 * Otherwise it loops over element indices and records in a bit mask which elements arrived. The
 * mask and the values then go to an Item constructor, with a trailing null. Serialization hands
 * field writing to Item.`write$Self` between beginStructure and endStructure.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.CompositeDecoder
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ItemSerializer : GeneratedSerializer<Item> {
    /**
     * Must come before descriptor, which reads entries 4, 5, 0 and 7; Kotlin runs object property
     * initializers in declaration order.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Three elements, none optional (false), whose indices 0..2 follow the order of the addElement
     * calls and match the indices decoded below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 3).apply {
        addElement(strings[5], false)
        addElement(strings[0], false)
        addElement(strings[7], false)
    }

    override fun deserialize(decoder: Decoder): Item {
        val cInput: CompositeDecoder = decoder.beginStructure(descriptor)
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        // In sequential mode the format delivers every element in declaration order, so no index
        // loop is needed and the mask gets all non-sign bits set.
        if (cInput.decodeSequentially()) {
            local0 = cInput.decodeStringElement(descriptor, 0)
            local1 = cInput.decodeStringElement(descriptor, 1)
            local2 = cInput.decodeStringElement(descriptor, 2)
            bitMask0 = Int.MAX_VALUE
        } else {
            var `fun` = true
            while (`fun`) {
                // Bits 1, 2 and 4 mark elements 0, 1 and 2 as seen, so input holding only elements
                // 0 and 2 leaves the mask at 5.
                val index: Int = cInput.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.READ_DONE -> {
                        `fun` = false
                        continue
                    }
                    0 -> {
                        local0 = cInput.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                        continue
                    }
                    1 -> {
                        local1 = cInput.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                        continue
                    }
                    2 -> {
                        local2 = cInput.decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                        continue
                    }
                    else -> {
                        // Any index other than READ_DONE and 0..2 aborts decoding.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        cInput.endStructure(descriptor)
        // Elements that were never read stay null, and the mask tells the constructor which ones
        // were present.
        return Item(bitMask0, local0, local1, local2, null)
    }

    override fun patch(decoder: Decoder, old: Item): Item {
        return super.patch(decoder, old)
    }

    override fun serialize(encoder: Encoder, value: Item) {
        val output = encoder.beginStructure(descriptor)
        Item.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * One serializer per element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer, StringSerializer)
    }

    // The string table is stored in two packed segments, each entry after the first led by its length character.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(9)
        val next = decodeSegment("", 11, 58, decoded, 0)
        decodeSegment("", 11, 21, decoded, next)
        return decoded as Array<String>
    }

    /**
     * Fills into from index from. The first entry is firstLength chars long, and each later entry
     * is preceded by a char whose code is its length. With firstLength 3 and a char of code 2
     * after those three, the entries are chars 0..2 and 4..5. The method then returns from + 2, so
     * the second segment continues at the next free slot.
     */
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: Array<String?>, from: Int): Int {
        var index = from
        var length = firstLength
        var start = 0
        while (true) {
            into[index++] = decodeEntry(key, packed.substring(start, start + length))
            start += length
            if (start >= packed.length) return index
            length = packed[start].code
            start++
        }
    }

    /**
     * Each char is XORed with key xor a mask picked by position mod 7, so position 8 uses mask
     * 125. Single-char entries get one extra XOR first, and the results are interned.
     */
    private fun decodeEntry(key: Int, entry: String): String {
        val chars = entry.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1a).toChar()
        }
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 33
                1 -> 125
                2 -> 81
                3 -> 26
                4 -> 31
                5 -> 100
                else -> 26
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
