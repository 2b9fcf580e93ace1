/*
 * Serializes HttpMethod as its enum ordinal and reads it back by indexing HttpMethod.values() with
 * the decoded ordinal. The descriptor's serial name and element name come from the strings array,
 * which decodeStrings fills once when the object is initialized. strings must be declared before
 * descriptor, because the object's properties are set in declaration order and the descriptor
 * reads strings. decode turns each stored segment back into text with an XOR keyed per run and per
 * position.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object EnumOrdinalSerializer : GeneratedSerializer<HttpMethod> {
    private val strings = decodeStrings()

    override fun serialize(encoder: Encoder, obj: HttpMethod) {
        encoder.encodeEnum(descriptor, obj.ordinal)
    }

    override fun deserialize(decoder: Decoder): HttpMethod {
        return decoder.decodeEnum(descriptor).run {
            // A decoded index outside 0 until values().size makes this array access throw
            // ArrayIndexOutOfBoundsException.
            HttpMethod.values()[this]
        }
    }

    override val descriptor: SerialDescriptor = EnumDescriptor(strings[3], 1).also { d ->
        d.addElement(strings[0], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // The strings are stored encoded in two runs; every segment after the first
    // of a run is prefixed by its length.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        // Each Triple holds the stored text, the length of its first segment and the XOR key for
        // that run; with a first length of 3 the loop takes characters 0 to 2, reads the next
        // length from character 3, and starts the next segment at character 4.
        for ((encoded, firstLength, key) in listOf(Triple("", 3, 3), Triple("", 26, 105))) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                result[count++] = decode(key, encoded.substring(index, index + length))
                index += length
                if (index >= encoded.length) break
                length = encoded[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, segment: String): String {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // One-character segments get an extra XOR with 8 before the positional pass.
            chars[0] = (chars[0].code xor 8).toChar()
        }
        for (i in chars.indices) {
            // The mask repeats every seven characters and is combined with the run key, so for key
            // 3 position 0 is XORed with 3 xor 18 = 17, and position 7 uses the same value again.
            val mask = when (i % 7) {
                0 -> 18
                1 -> 106
                2 -> 9
                3 -> 4
                4 -> 7
                5 -> 32
                else -> 8
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
