/*
 * Reads and writes a Label as a structure with a single required string element at index 0.
 * serialize opens the structure, lets Label.writeSelf emit the element, then closes it.
 * deserialize reads the element either in one ordered pass or through an index loop, and records
 * in a bit mask whether it arrived. It then hands the value and the mask to Label's three-argument
 * constructor. Serial names come from a file-private string table rebuilt when the object
 * initialises.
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
object EntrySerializer : GeneratedSerializer<Label> {
    /**
     * Must stay above descriptor: initializers run top to bottom, so moving it below would leave
     * the table null when strings[1] is read.
     */
    private val strings: Array<String?> = decodeStrings()

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[1]!!, this, 1).apply { addElement(strings[3]!!, false) }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: Label) {
        // Label.writeSelf must run between beginStructure and endStructure so its element lands
        // inside this structure.
        val output = encoder.beginStructure(descriptor)
        Label.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Label {
        // Bit 1 records whether the label element was read; it is passed on to Label with the
        // value.
        var seen = 0
        var label: String? = null

        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            // Elements come in order, so every bit is marked as seen
            seen = Int.MAX_VALUE
            label = input.decodeStringElement(descriptor, 0)
        } else {
            var sLabel = true
            loop@ while (sLabel) {
                // Any index other than 0 or DECODE_DONE ends decoding with UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> sLabel = false
                    0 -> {
                        // `label` property
                        label = input.decodeStringElement(descriptor, 0)
                        // Marking this property as `seen` in the bit mask
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // If index 0 never arrives, seen stays 0 and label stays null when passed on.
        return Label(seen, label, null)
    }
}

/**
 * Cycled by position modulo 7 in unscramble, so character 7 reuses the value of character 0.
 */
private val MASK = intArrayOf(87, 121, 16, 25, 18, 8, 24)

// Rebuilds the string table from two packed parts; after the first entry, each entry is preceded by its length
private fun decodeStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(5)
    // The returned count is the next free slot, so the second part is written right after the
    // first without overlap.
    val count = unpack("", 5, 50, strings, 0)
    unpack("", 4, 35, strings, count)
    return strings
}

/**
 * Example: with firstLength 5, characters 0 to 4 form the first entry, and the code of character 5
 * gives the next length n. The next entry is characters 6 to 5+n. Slots run up from start, and the
 * next free index is returned.
 */
private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        into[count++] = unscramble(key, packed.substring(offset, offset + length).toCharArray())
        offset += length
        if (offset >= packed.length) {
            return count
        }
        length = packed[offset].code
        offset++
    }
}

/**
 * Each character is XORed with key XOR MASK[index % 7]; one-character entries get one extra XOR
 * first, and intern returns the pooled instance for equal text.
 */
private fun unscramble(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x18).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor MASK[index % 7])).toChar()
    }
    return String(chars).intern()
}
