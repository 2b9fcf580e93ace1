/*
 * Serializes and deserializes TokenData as a structure with a single string element. The init
 * block fills a string table from two length-prefixed segments, using toChars and decrypt. It
 * takes the descriptor's serial name and element name from that table. serialize hands the field
 * to TokenData.writeSelf, which may skip a default value. deserialize records in a mask whether
 * the element arrived and passes the mask to TokenData's three-argument constructor, which falls
 * back to "" when bit 0 is clear.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object TokenDataSerializer : GeneratedSerializer<TokenData> {
    /**
     * Read by index only during init, to name the descriptor and its one element.
     */
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    init {
        // Unpacks the encoded string table, stored as two length-prefixed segments
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var dataLength = "".length
        var chunkLength = 5
        var offset = -1
        segments@ while (true) {
            var key = 81
            offset++
            var chunk = data.substring(offset, offset + chunkLength)
            var secondSegment = false
            while (true) {
                decoded[count++] = decrypt(key, toChars(chunk))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    if (!secondSegment) {
                        continue@segments
                    }
                } else if (secondSegment) {
                    break@segments
                } else {
                    data = ""
                    dataLength = "".length
                    chunkLength = 7
                    offset = -1
                }
                key = 52
                offset++
                chunk = data.substring(offset, offset + chunkLength)
                secondSegment = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        val names = strings
        // Serial name from entry 4 and one element named by entry 2. It is marked optional, which
        // fits writeSelf leaving out the default "".
        val generated = PluginGeneratedSerialDescriptor(names[4], this, 1)
        generated.addElement(names[2], true)
        descriptor = generated
    }

    /**
     * The single element is a non-null string, which matches decodeStringElement below.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: TokenData) {
        val desc = descriptor
        val composite: CompositeEncoder = encoder.beginStructure(desc)
        TokenData.writeSelf(value, composite, desc)
        composite.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): TokenData {
        val desc = descriptor
        // If the element never arrives, value stays null and seen stays 0, so the constructor uses
        // "" and never reaches value!!.
        var value: String? = null
        var seen = 0
        val composite: CompositeDecoder = decoder.beginStructure(desc)

        // Sequential formats always supply element 0, so all bits are set.
        if (composite.decodeSequentially()) {
            value = composite.decodeStringElement(desc, 0)
            seen = Int.MAX_VALUE
        } else {
            var reading = true
            while (reading) {
                // Index -1 ends the loop; any index other than 0 is rejected with
                // UnknownFieldException.
                when (val index = composite.decodeElementIndex(desc)) {
                    -1 -> reading = false
                    0 -> {
                        value = composite.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(desc)
        // The null marker only selects the synthetic constructor.
        return TokenData(seen, value, null)
    }

    @JvmStatic
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    @JvmStatic
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 96
                1 -> 51
                2 -> 29
                3 -> 25
                4 -> 103
                5 -> 96
                else -> 106
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
