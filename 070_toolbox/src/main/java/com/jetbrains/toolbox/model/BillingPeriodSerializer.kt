/*
 * Serializes PackageType as an enum of eight entries, writing and reading each value by its
 * ordinal. The entry names and serial name come from a string table that is unpacked and
 * XOR-decoded at initialization, in the same way as in AccountStateSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object BillingPeriodSerializer : GeneratedSerializer<PackageType> {
    /**
     * This table must stay above descriptor because properties initialize in textual order. Twelve
     * slots are filled in sequence by the two unpack calls.
     */
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(12)
        var count = 0
        // Each block holds chunks; every chunk after the first is preceded by its length
        fun unpack(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(key, packed.substring(offset, offset + length))
                offset += length
                if (offset >= packed.length) break
                length = packed[offset].code
            }
        }
        unpack("", 9, 57)
        unpack("", 7, 26)
        result as Array<String>
    }

    override val descriptor: SerialDescriptor = run {
        // The count 8 must match the addElement calls. Their order is the index each ordinal maps
        // to.
        EnumDescriptor(strings[4], 8).apply {
            addElement(strings[8], false)
            addElement(strings[6], false)
            addElement(strings[5], false)
            addElement(strings[11], false)
            addElement(strings[7], false)
            addElement(strings[1], false)
            addElement(strings[0], false)
            addElement(strings[2], false)
        }
    }

    override fun serialize(encoder: Encoder, value: PackageType) {
        // Only the ordinal is written, so reordering the PackageType constants changes which value
        // an encoded index means.
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    /**
     * An index that is not a valid PackageType ordinal throws from the array access.
     */
    override fun deserialize(decoder: Decoder) = PackageType.values()[decoder.decodeEnum(descriptor)]

    override fun childSerializers() = emptyArray<KSerializer<*>>()

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // XOR-decodes one chunk with the given key and a 7-step mask
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk is XORed with 0x7c before the loop as well.
            chars[0] = (chars[0].code xor 0x7c).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 95
                1 -> 20
                2 -> 107
                3 -> 17
                4 -> 62
                5 -> 126
                else -> 124
            }
            // Example: key 57 at position 0 gives 57 xor 95 = 102 as the XOR value.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
