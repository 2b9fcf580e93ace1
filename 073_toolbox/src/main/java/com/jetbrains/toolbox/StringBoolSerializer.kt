/*
 * Serializes and deserializes AcceptCertificateRequest as a structure of one string element and
 * one boolean element. The init block assembles the serial name and element names from encoded
 * chunks, then builds the descriptor that every other method reads. Writing hands element output
 * to AcceptCertificateRequest.writeSelf between the start and end of the structure. Reading either
 * takes both elements in order or follows element indices from the decoder. Each element read sets
 * a bit in a mask that is passed to the constructor, and the value from FlowToken.read() decides
 * how the reading loop proceeds.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object StringBoolSerializer : GeneratedSerializer<AcceptCertificateRequest> {
    override val descriptor: SerialDescriptor

    init {
        // Names are kept as length-prefixed encoded chunks in two segments, each with its own key
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = 2
        var key = 16
        // Starting at -1 makes the first pos++ land on character 0, and on later passes the same
        // step skips the length character. For example, with chunkLength 2 the first chunk is
        // characters 0 and 1, pos becomes 2, and the code of character 2 sets the next chunk
        // length.
        var pos = -1
        var lastSegment = false
        while (true) {
            pos++
            decoded[count++] = decode(key, prepare(source.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = source[pos].code
                continue
            }
            // When the first segment runs out, source, key, chunk length and pos are reset for the
            // second segment, and running out a second time stops the loop.
            if (lastSegment) break
            source = ""
            length = source.length
            chunkLength = 5
            key = 12
            pos = -1
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        val names = decoded as Array<String>
        // Names are taken by fixed index from the decoded array, 2 is the element count, and false
        // marks both elements as required.
        descriptor = PluginGeneratedSerialDescriptor(names[5], this, 2).apply {
            addElement(names[0], false)
            addElement(names[2], false)
        }
    }

    /**
     * The order matches the element indices: a string for element 0 and a boolean for element 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer, BooleanSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, obj: AcceptCertificateRequest) {
        val desc = descriptor
        // writeSelf must write its elements between beginStructure and endStructure.
        val compositeOutput = encoder.beginStructure(desc)
        AcceptCertificateRequest.writeSelf(obj, compositeOutput, desc)
        compositeOutput.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): AcceptCertificateRequest {
        // The token is read once per call, and whether it is null decides which branches return
        // early or leave the loop.
        val token = FlowToken.read()
        val desc = StringBoolSerializer.descriptor

        val composite = decoder.beginStructure(desc)
        // Bit 1 marks element 0 as read and bit 2 marks element 1, while the sequential path sets
        // every bit with Int.MAX_VALUE.
        var mask = 0
        var s1: String? = null
        var b2 = false

        // In sequential mode the decoder supplies elements by position, so no indices are
        // requested.
        if (composite.decodeSequentially()) {
            s1 = composite.decodeStringElement(desc, 0)
            b2 = composite.decodeBooleanElement(desc, 1)
            mask = Int.MAX_VALUE

            if (token != null) {
                composite.endStructure(desc)
                return AcceptCertificateRequest(mask, s1, b2, null)
            }
        }

        // With a null token the first element falls through to the second and ends the loop
        loop@ while (true) {
            val i = composite.decodeElementIndex(desc)
            when (i) {
                -1 -> break@loop
                0 -> {
                    s1 = composite.decodeStringElement(desc, 0)
                    mask = mask or 1

                    if (token != null) continue@loop
                }
                // Index 1 skips the string read and goes straight to the boolean read below the
                // when.
                1 -> {}
                else -> throw UnknownFieldException(i)
            }
            b2 = composite.decodeBooleanElement(desc, 1)
            mask = mask or 2

            if (token == null) break@loop
        }
        composite.endStructure(desc)
        return AcceptCertificateRequest(mask, s1, b2, null)
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a chunk shorter than two characters gets this XOR with 0x12 before decode.
            chars[0] = (chars[0].code xor 0x12).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a salt chosen by index modulo 7. For example, with key
     * 16 at index 8 the salt is 111 and the mask is 127. Interning makes equal names share one
     * String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 27
                1 -> 111
                2 -> 119
                3 -> 114
                4 -> 74
                5 -> 45
                else -> 18
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
