/*
 * Serializes Theme as an enum ordinal against a two-entry enum descriptor. The descriptor's name
 * and element names come from a string table built when the object initializes. serialize writes
 * value.ordinal, and deserialize indexes Theme.values() with the decoded ordinal. This means the
 * order of Theme's constants must match the descriptor's element order. Because strings is
 * declared ahead of the init block, the table exists before the descriptor is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN,
)
object ThemeSerializer : GeneratedSerializer<Theme> {
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: Theme) = encoder.encodeEnum(descriptor, value.ordinal)

    override fun deserialize(decoder: Decoder): Theme {
        val desc = descriptor
        val ordinal: Int
        ordinal = decoder.decodeEnum(desc)
        // An ordinal outside Theme.values() throws ArrayIndexOutOfBoundsException.
        return Theme.values()[ordinal]
    }

    /**
     * Enum constants have no elements of their own, so no child serializers are listed.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

    init {
        // Entry 5 names the enum, and entries 1 and 4 name its constants at ordinal 0 and ordinal
        // 1.
        descriptor = EnumDescriptor(strings[5], 2).apply {
            addElement(strings[1], false)
            addElement(strings[4], false)
        }
    }

    // Unpacks length-prefixed, XOR-encoded chunks into the string table
    private fun decodeStrings(): Array<String> {
        // The table has six slots, filled in order by chunks from both blobs.
        val result = Array(6) { "" }
        var count = 0
        for ((blob, firstLength, key) in arrayOf(Triple("", 7, 70), Triple("", 4, 104))) {
            var offset = 0
            var length = firstLength
            while (true) {
                result[count++] = decode(key, toChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
        }
        return result
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk gets this extra XOR before the positional decode.
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions. For example, position 0 with key 70 XORs each
            // char with 70 xor 34 = 100.
            val mask = when (index % 7) {
                0 -> 34
                1 -> 3
                2 -> 14
                3 -> 46
                4 -> 24
                5 -> 15
                else -> 62
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
