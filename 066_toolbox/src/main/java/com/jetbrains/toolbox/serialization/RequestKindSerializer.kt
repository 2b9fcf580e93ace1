/*
 * Converts RequestKind to and from kotlinx formats as an enum identified by its ordinal. serialize
 * writes value.ordinal against the descriptor. deserialize uses the decoded index to pick a
 * constant from RequestKind.values(), so the declaration order of the constants fixes the encoded
 * values. The descriptor's name and its one element name come from a five-entry string table built
 * in init before the descriptor is assigned.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

public object RequestKindSerializer : GeneratedSerializer<RequestKind> {
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override val descriptor: SerialDescriptor

    override fun childSerializers(): Array<KSerializer<*>> = emptyArray()

    /**
     * Because values are encoded by ordinal, reordering RequestKind's constants changes what
     * stored data decodes to.
     */
    override fun serialize(encoder: Encoder, value: RequestKind) = encoder.encodeEnum(descriptor, value.ordinal)

    /**
     * The decoded index is used directly as an ordinal into the values() array.
     */
    override fun deserialize(decoder: Decoder): RequestKind =
        RequestKind.values()[decoder.decodeEnum(descriptor)]

    /**
     * Changes only a one-character input, with a fixed key.
     */
    private fun xorDecodeChars(enc: String): CharArray {
        val toCharArray = enc.toCharArray()
        if (toCharArray.size < 2) {
            toCharArray[0] = (toCharArray[0].code xor 55).toChar()
        }
        return toCharArray
    }

    /**
     * Each character is XORed with xorKey combined with a mask chosen by index % 7.
     */
    private fun decryptString(xorKey: Int, toCharArray: CharArray): String {
        for (index in toCharArray.indices) {
            val mask = when (index % 7) {
                0 -> 102
                1 -> 104
                2 -> 59
                3 -> 29
                4 -> 38
                5 -> 112
                else -> 55
            }
            toCharArray[index] = (toCharArray[index].code xor (xorKey xor mask)).toChar()
        }
        return String(toCharArray).intern()
    }

    private val strings: Array<String>

    init {
        // Each entry after the first is preceded by its length; the table is stored in two parts with different keys
        val decoded = arrayOfNulls<String>(5)
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 7
        var position = -1
        var xorKey = 19
        var lastPart = false
        // The loop reads two parts, one chunk per pass, with a length character before each later
        // chunk.
        while (true) {
            position++
            decoded[index++] = decryptString(xorKey, xorDecodeChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (lastPart) {
                break
            }
            lastPart = true
            encoded = ""
            length = encoded.length
            chunkLength = 3
            position = -1
            xorKey = 23
        }

        strings = decoded as Array<String>
        // The enum descriptor lists a single element at index 0, named from table entry 3.
        descriptor = EnumDescriptor(strings[4], 1).also { builder ->
            builder.addElement(strings[3], false)
        }
    }
}
