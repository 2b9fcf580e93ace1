/*
 * Serializes the enum Kind as its ordinal through a two-element EnumDescriptor. Deserialization
 * indexes Kind.values() with the decoded ordinal. The descriptor's name and element names come
 * from a six-slot string table. Because stringTable is declared before the init block, it is
 * filled before init reads it. The table is built by the same unpack, flipSingle and decrypt path
 * as in Container, using this object's own masks.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object EnumSerializer : GeneratedSerializer<Kind> {
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = arrayOfNulls<String>(6).also { table ->
        val count = unpack(table, 0, "", 5, 26)
        unpack(table, count, "", 7, 120)
    } as Array<String>

    override fun serialize(encoder: Encoder, value: Kind) {
        // Only the ordinal is written, so reordering Kind's constants changes what existing
        // encoded data means.
        encoder.encodeEnum(descriptor, value.ordinal)
    }
    override fun deserialize(decoder: Decoder): Kind {
        // An ordinal outside the range of Kind.values() makes this array access throw.
        return Kind.values()[decoder.decodeEnum(descriptor)]
    }

    override val descriptor: SerialDescriptor

    /**
     * Elements are added in ordinal order, because the same index identifies both a descriptor
     * element and a Kind constant.
     */
    init {
        val builder = EnumDescriptor(
            stringTable[3],
            2
        )
        builder.addElement(stringTable[1], false)
        builder.addElement(stringTable[5], false)
        descriptor = builder
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        // No child serializers are returned, because enum elements carry no nested values.
        return emptyArray<KSerializer<*>>()
    }

    public override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray<KSerializer<*>>()
    }

    // Decodes length-prefixed chunks of the packed source into the table, returning the next free slot.
    private fun unpack(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
        var count = start
        var index = -1
        var length = firstLength
        // Each pass slices one chunk, then reads the following character's code as the next
        // length. The first length comes from firstLength instead of a prefix.
        while (true) {
            index++
            table[count++] = decrypt(key, flipSingle(source.substring(index, index + length)))
            index += length
            if (index >= source.length) {
                return count
            }
            length = source[index].code
        }
    }

    private fun flipSingle(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A one-character chunk is XORed with this object's own constant before decrypt runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask is chosen by index % 7. For example, index 7 wraps back to the mask for
            // position 0.
            val mask = when (index % 7) {
                0 -> 61
                1 -> 57
                2 -> 4
                3 -> 116
                4 -> 68
                5 -> 99
                else -> 105
            }
            // Each character is XORed with key xor mask, so the key changes every position's mask
            // uniformly.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
