/*
 * Reads and writes BoolOption as a structure of three elements in fixed order: a string, a JSON
 * object and a boolean. Deserialization handles both sequential and index-driven input, and
 * records in a bitmask which elements were read. That bitmask goes to the BoolOption constructor,
 * while serialization is left to BoolOption.writeSelf. The init block fills the strings table that
 * supplies the element names before descriptor is built.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object StoredItemSerializer : GeneratedSerializer<BoolOption> {

    // Encrypted string table: two blobs of length-prefixed segments, each blob with its own key
    private val strings: Array<String> = Array(7) { "" }

    init {
        var count = 0
        // Fills the 7 slots using the same length-prefixed segment layout, with a different key
        // for each blob.
        for ((blob, firstLength, key) in listOf(Triple("", 4, 50), Triple("", 7, 90))) {
            var length = firstLength
            var offset = 0
            while (true) {
                strings[count++] = decodeString(key, prepareSegment(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    break
                }
                length = blob[offset].code
                offset++
            }
        }
    }

    /**
     * Element 0 is declared required and elements 1 and 2 optional. The indices match the order in
     * childSerializers and the indices used in deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3).also {
        it.addElement(strings[4], false)
        it.addElement(strings[0], true)
        it.addElement(strings[2], true)
    }

    override fun deserialize(decoder: Decoder): BoolOption {
        val desc = descriptor
        // Bit 1 marks element 0, bit 2 element 1 and bit 4 element 2, so input holding only
        // elements 0 and 2 ends with 5.
        var seen = 0
        var name: String? = null
        var value: JsonObject? = null
        var enabled = false
        val input = decoder.beginStructure(desc)
        // Sequential mode reads all three elements in index order and sets every bit at once,
        // since each element is then known to be present.
        if (input.decodeSequentially()) {
            name = input.decodeStringElement(desc, 0)
            value = input.decodeSerializableElement(desc, 1, JsonObjectSerializer)
            enabled = input.decodeBooleanElement(desc, 2)
            seen = Int.MAX_VALUE
        } else {
            // Elements may come in any order. A repeated element 1 receives its previous value,
            // while a repeated element 0 or 2 just overwrites it. The marker -1 signals that no
            // elements remain.
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        name = input.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        value = input.decodeSerializableElement(desc, 1, JsonObjectSerializer, value)
                        seen = seen or 2
                    }
                    2 -> {
                        enabled = input.decodeBooleanElement(desc, 2)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // This runs after the last element is read in either mode, so the decoder can close the
        // structure.
        input.endStructure(desc)
        return BoolOption(seen, name, value, enabled, null)
    }

    override fun serialize(encoder: Encoder, value: BoolOption) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Field writing is delegated to BoolOption.writeSelf between the begin and end calls on
        // the same descriptor.
        BoolOption.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, JsonObjectSerializer, BooleanSerializer)
    }

    /**
     * Only a one-char segment is changed here, XORing its single char with 0x33.
     */
    private fun prepareSegment(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        return chars
    }

    /**
     * Uses the same scheme as in ItemPolymorphicSerializer, but with its own seven-step cycle, and
     * interns each result.
     */
    private fun decodeString(key: Int, charArray: CharArray): String {
        for (index in charArray.indices) {
            val hex: Int = when (index % 7) {
                0 -> 0x10
                1 -> 0x42
                2 -> 0x64
                3 -> 0x3B
                4 -> 0x57
                5 -> 0x79
                else -> 0x33
            }
            charArray[index] = (charArray[index].code xor (key xor hex)).toChar()
        }
        return String(charArray).intern()
    }
}
