/*
 * Serializes and deserializes ProductInfo as a structure of three string elements. The
 * descriptor's serial name and element names come from a string table decoded when the object is
 * initialised. deserialize either reads all three elements in order, when the decoder allows it,
 * or loops over element indices and records each one seen in a bit mask, which it passes to
 * ProductInfo. serialize leaves the writing of fields to ProductInfo.writeSelf between
 * beginStructure and endStructure.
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
    level = DeprecationLevel.HIDDEN
)
internal object StateSerializer : GeneratedSerializer<ProductInfo> {
    // The string table is stored encrypted and decoded when the object is initialised.
    private val strings: Array<String> = decodeStrings()

    /**
     * Property initialisers run in declaration order, so strings must stay above this line to be
     * filled before the names are read. Elements get indices 0, 1 and 2 in the order added, and
     * false marks each one as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 3).apply {
        addElement(strings[8], false)
        addElement(strings[1], false)
        addElement(strings[3], false)
    }

    override fun patch(decoder: Decoder, old: ProductInfo): ProductInfo {
        return super.patch(decoder, old)
    }

    override fun deserialize(decoder: Decoder): ProductInfo {
        // Bit 0 marks src, bit 1 name and bit 2 version; if only name and version are read, the
        // mask ends as 2 or 4 = 6.
        var bitMask = 0
        var src: String? = null
        var name: String? = null
        var version: String? = null

        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            src = input.decodeStringElement(descriptor, 0)
            name = input.decodeStringElement(descriptor, 1)
            version = input.decodeStringElement(descriptor, 2)
            // Sequential decoding reads every element, so all bits are set at once.
            bitMask = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // READ_DONE ends the loop, and any index other than 0, 1 or 2 throws
                // UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.READ_DONE -> break@loop
                    0 -> {
                        src = input.decodeStringElement(descriptor, 0)
                        bitMask = bitMask or 1
                    }
                    1 -> {
                        name = input.decodeStringElement(descriptor, 1)
                        bitMask = bitMask or 2
                    }
                    2 -> {
                        version = input.decodeStringElement(descriptor, 2)
                        bitMask = bitMask or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure runs only after every element has been read.
        input.endStructure(descriptor)
        // Values that were never read stay null here; the mask travels with them.
        return ProductInfo(bitMask, src, name, version, null)
    }

    override fun serialize(encoder: Encoder, value: ProductInfo) {
        val output = encoder.beginStructure(descriptor)
        ProductInfo.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * These serializers must match the three descriptor elements in the same order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer,
        StringSerializer,
    )

    /**
     * This uses the same chunked scheme with 9 slots. The first part starts with key 114 and
     * length 3, the second with key 20 and length 7.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(9)
        var count = 0
        var packed = ""
        var key = 114
        var chunkLength = 3
        var offset = 0
        var secondPart = false
        while (true) {
            result[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < packed.length) {
                chunkLength = packed[offset].toInt()
                offset++
            } else if (!secondPart) {
                secondPart = true
                packed = ""
                key = 20
                chunkLength = 7
                offset = 0
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk is XORed with 0x4c before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x4c).toChar()
        }
        return chars
    }

    /**
     * With key 114 at index 0, the mask gives 114 xor 10 = 120. XOR undoes itself, so the same
     * routine reverses its own output.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 10
                1 -> 110
                2 -> 65
                3 -> 4
                4 -> 10
                5 -> 124
                else -> 76
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
