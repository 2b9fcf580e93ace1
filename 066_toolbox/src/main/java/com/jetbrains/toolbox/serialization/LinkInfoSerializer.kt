/*
 * Converts LinkInfo to and from kotlinx formats as a two-element structure. serialize opens a
 * structure and hands the writing to LinkInfo.writeSelf. deserialize reads elements into locals,
 * records in a bitmask which ones appeared, and passes both to LinkInfo's marker constructor,
 * which enforces the required field. The descriptor's names come from a string table built in the
 * init block, so the table must be filled before the descriptor is created.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

public object LinkInfoSerializer : GeneratedSerializer<LinkInfo> {
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override val descriptor: SerialDescriptor

    /**
     * The order matches element indexes 0 and 1, and both elements are plain strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: LinkInfo) {
        val descriptor = this.descriptor
        val output = encoder.beginStructure(descriptor)
        LinkInfo.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LinkInfo {
        val descriptor = this.descriptor
        var seen = 0
        var first: String? = null
        var second: String? = null
        val input = decoder.beginStructure(descriptor)
        // When the format promises elements in declaration order, both are read directly, and seen
        // is set to all ones so every property counts as present.
        if (input.decodeSequentially()) {
            first = input.decodeStringElement(descriptor, 0)
            second = input.decodeStringElement(descriptor, 1)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // -1 ends the structure, and any index other than 0 or 1 is rejected. Each read
                // sets its own bit. For example, input with only element 0 gives seen 1, and
                // second then falls back to its default.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        first = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        second = input.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure opened above is closed before the result is built. If element 0 never
        // appeared, the constructor then throws MissingFieldException.
        input.endStructure(descriptor)
        return LinkInfo(seen, first, second, null)
    }

    /**
     * Changes only a one-character input, with this object's own fixed key.
     */
    private fun xorDecodeChars(enc: String): CharArray {
        val toCharArray = enc.toCharArray()
        if (toCharArray.size < 2) {
            toCharArray[0] = (toCharArray[0].code xor 85).toChar()
        }
        return toCharArray
    }

    /**
     * Each character is XORed with xorKey combined with one of seven masks chosen by index % 7.
     */
    private fun decryptString(xorKey: Int, toCharArray: CharArray): String {
        for (index in toCharArray.indices) {
            val mask = when (index % 7) {
                0 -> 53
                1 -> 26
                2 -> 25
                3 -> 57
                4 -> 63
                5 -> 15
                else -> 85
            }
            toCharArray[index] = (toCharArray[index].code xor (xorKey xor mask)).toChar()
        }
        return String(toCharArray).intern()
    }

    private val strings: Array<String>

    init {
        // Each entry after the first is preceded by its length; the table is stored in two parts with different keys
        val decoded = arrayOfNulls<String>(6)
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 26
        var position = -1
        var xorKey = 81
        var lastPart = false
        // The loop reads the table in two parts, one chunk per pass, with a length character
        // before each chunk after the first.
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
            chunkLength = 7
            position = -1
            xorKey = 11
        }

        strings = decoded as Array<String>
        // Two elements are declared: index 0 is required, and index 1 is marked optional to match
        // second's default.
        descriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).also { builder ->
            builder.addElement(strings[1], false)
            builder.addElement(strings[5], true)
        }
    }
}
