/*
 * Serializes and deserializes RenameApplication as a structure of three required string elements.
 * The init block creates the descriptor from names assembled out of encoded chunks in two
 * segments, and every other method reads that descriptor. Writing delegates element output to
 * RenameApplication.write inside a begin and end structure pair. Reading takes the three strings
 * in order when the decoder supports sequential mode; otherwise it dispatches on element indices.
 * Each element read sets its own mask bit, and the mask goes to the constructor with the strings.
 * FlowToken.read() supplies a value whose nullness steers both reading paths.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object TripleStringSerializer : GeneratedSerializer<RenameApplication> {
    override val descriptor: SerialDescriptor

    init {
        // Names are kept as length-prefixed encoded chunks in two segments, each with its own key
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = 7
        var key = 19
        // The first pos++ moves to character 0, and later ones skip the length character. With the
        // starting chunkLength 7, characters 0 to 6 form the first chunk, and the code of
        // character 7 sets the next length.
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
            // After the first segment, key 58 and chunk length 4 are loaded for a second pass, and
            // running out again stops the loop.
            if (lastSegment) break
            source = ""
            length = source.length
            chunkLength = 4
            key = 58
            pos = -1
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        val names = decoded as Array<String>
        // Names come from fixed indices of the decoded array, and all three elements are marked
        // required.
        descriptor = PluginGeneratedSerialDescriptor(names[3], this, 3).apply {
            addElement(names[2], false)
            addElement(names[1], false)
            addElement(names[5], false)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * There is one StringSerializer per element, in index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer)

    override fun serialize(encoder: Encoder, obj: RenameApplication) {
        val desc = descriptor
        val compositeOutput = encoder.beginStructure(desc)
        // write must emit its elements between beginStructure and endStructure.
        RenameApplication.write(obj, compositeOutput, desc)
        compositeOutput.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): RenameApplication {
        val token = FlowToken.read()
        val desc = TripleStringSerializer.descriptor

        val composite = decoder.beginStructure(desc)
        // Bits 1, 2 and 4 stand for elements 0, 1 and 2, and the sequential path uses
        // Int.MAX_VALUE to mark them all.
        var mask = 0
        var s1: String? = null
        var s2: String? = null
        var s3: String? = null

        // Sequential mode reads elements 0, 1 and 2 by position, without requesting indices.
        if (composite.decodeSequentially()) {
            s1 = composite.decodeStringElement(desc, 0)
            s2 = composite.decodeStringElement(desc, 1)
            s3 = composite.decodeStringElement(desc, 2)
            mask = Int.MAX_VALUE

            if (token != null) {
                composite.endStructure(desc)
                return@deserialize RenameApplication(mask, s1, s2, s3, null)
            }
        }

        // With a null token each read falls through to the following elements and ends the loop
        loop@ while (true) {
            val idx = composite.decodeElementIndex(desc)
            // Index 0 or 1 leads to reading element 1, and index 2 skips straight to element 2.
            // Any index outside -1 to 2 raises UnknownFieldException.
            val readSecond = when (idx) {
                -1 -> break@loop
                0 -> {
                    s1 = composite.decodeStringElement(desc, 0)
                    mask = mask or 1

                    if (token != null) continue@loop
                    true
                }
                1 -> true
                2 -> false
                else -> throw UnknownFieldException(idx)
            }
            if (readSecond) {
                s2 = composite.decodeStringElement(desc, 1)
                mask = mask or 2

                if (token != null) continue@loop
            }
            s3 = composite.decodeStringElement(desc, 2)
            mask = mask or 4

            if (token == null) break@loop
        }
        composite.endStructure(desc)
        return RenameApplication(mask, s1, s2, s3, null)
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A chunk under two characters is first XORed with 0x10.
            chars[0] = (chars[0].code xor 0x10).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a salt chosen by its index modulo 7. For example, with
     * key 58 at index 0 the salt is 94, giving a mask of 100. Interning returns the pooled
     * instance for equal strings.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 94
                1 -> 69
                2 -> 45
                3 -> 57
                4 -> 49
                5 -> 22
                else -> 16
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
