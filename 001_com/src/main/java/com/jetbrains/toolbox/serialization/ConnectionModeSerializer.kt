/*
 * Serializes the ConnectionMode enum for kotlinx.serialization by writing and reading only its
 * ordinal. The descriptor is built once in init from a string table that decodeStrings fills while
 * the object is being constructed. The order of its six added names sets which ordinal each name
 * stands for, so serialize and deserialize both rely on that order matching the enum.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object ConnectionModeSerializer : GeneratedSerializer<ConnectionMode> {
    /**
     * This has to stay above the init block because Kotlin runs property initializers and init
     * blocks in textual order, and init reads this table.
     */
    private val strings: Array<String?> = decodeStrings()

    override val descriptor: SerialDescriptor

    init {
        // The element order below fixes the ordinal of each name. Only slots 0 to 3 and 6 to 8 of
        // the ten-slot table are used.
        val enumDescriptor = EnumDescriptor(strings[2]!!, 6)
        enumDescriptor.addElement(strings[3]!!, false)
        enumDescriptor.addElement(strings[0]!!, false)
        enumDescriptor.addElement(strings[8]!!, false)
        enumDescriptor.addElement(strings[7]!!, false)
        enumDescriptor.addElement(strings[6]!!, false)
        enumDescriptor.addElement(strings[1]!!, false)
        descriptor = enumDescriptor
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: ConnectionMode) {
        // Only the constant's position is written, so reordering ConnectionMode constants changes
        // the encoded form.
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): ConnectionMode {
        // The decoded index is used directly as a position in values(), which works only while the
        // descriptor order matches the enum.
        return ConnectionMode.values()[decoder.decodeEnum(descriptor)]
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf()
    }

    // Builds the string table from two packed sources split into length-prefixed chunks
    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(10)
        var count = 0
        var source = ""
        var chunkLength = 12
        var key = 106
        var secondPass = false
        var offset = 0
        while (true) {
            val chunk = source.substring(offset, offset + chunkLength)
            // count is never reset, so entries from both passes land in consecutive table slots.
            table[count++] = decode(key, unmask(chunk))
            offset += chunkLength
            // The character right after a chunk holds, as its code, the next chunk's length, and
            // offset then moves past it.
            if (offset < source.length) {
                chunkLength = source[offset].code
                offset++
            } else if (!secondPass) {
                source = ""
                chunkLength = 10
                key = 69
                secondPass = true
                offset = 0
            } else {
                return table
            }
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-character chunks get this extra XOR with 0x3c. Longer chunks pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven positions and is combined with the pass key. For
            // example, with key 106 the first character is XORed with 106 xor 29 = 119.
            val mask = when (index % 7) {
                0 -> 29
                1 -> 45
                2 -> 49
                3 -> 5
                4 -> 48
                5 -> 108
                else -> 60
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern() returns the pooled instance, so equal names share one String object.
        return String(chars).intern()
    }
}
