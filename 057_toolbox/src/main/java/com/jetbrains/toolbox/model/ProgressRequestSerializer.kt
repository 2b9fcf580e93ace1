/*
 * Converts ProgressRequest values to and from a structure of four required elements: boolean,
 * string, string, boolean. serialize passes field writing to ProgressRequest's write$Self.
 * deserialize collects the elements into locals plus a bitmask of seen elements, then calls the
 * serializer-side constructor, which throws MissingFieldException for any element that was never
 * read. Element names come from a private strings table decoded once before the descriptor is
 * built.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ProgressRequestSerializer : GeneratedSerializer<ProgressRequest> {

    // Encrypted string table, decoded once when the object is initialised
    private val strings: Array<String> = decodeTable()

    /**
     * Indices follow the addElement order, 0 to 3, and none is optional, which matches the
     * constructor's four bit checks.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[7], this, 4).apply {
            addElement(strings[2], false)
            addElement(strings[1], false)
            addElement(strings[3], false)
            addElement(strings[0], false)
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()


    /**
     * beginStructure and endStructure must bracket the element writes.
     */
    override fun serialize(encoder: Encoder, value: ProgressRequest) {
        val compositeOutput = encoder.beginStructure(descriptor)
        ProgressRequest.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProgressRequest {
        var bitMask0 = 0
        var local0 = false
        var local1: String? = null
        var local2: String? = null
        var local3 = false
        val inputClass = decoder.beginStructure(descriptor)
        // All four elements are read in order and Int.MAX_VALUE sets every bit, so all of the
        // constructor's checks pass.
        if (inputClass.decodeSequentially()) {
            local0 = inputClass.decodeBooleanElement(descriptor, 0)
            local1 = inputClass.decodeStringElement(descriptor, 1)
            local2 = inputClass.decodeStringElement(descriptor, 2)
            local3 = inputClass.decodeBooleanElement(descriptor, 3)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = inputClass.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        local0 = inputClass.decodeBooleanElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = inputClass.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        local2 = inputClass.decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        // A repeated index overwrites the earlier value; or-ing the same bit again
                        // leaves the mask unchanged.
                        local3 = inputClass.decodeBooleanElement(descriptor, 3)
                        bitMask0 = bitMask0 or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        inputClass.endStructure(descriptor)
        // The booleans default to false, but a missing one still fails because its bit stays
        // clear; for example, a mask of 7 lacks bit 8 and throws at the fourth check.
        return ProgressRequest(bitMask0, local0, local1, local2, local3, null)
    }

    /**
     * The order matches the element indices; neither string is nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(BooleanSerializer, StringSerializer, StringSerializer, BooleanSerializer)

    /**
     * Fills eight slots in two runs, each with its own first chunk length and seed; the second run
     * resumes at the index the first one returned.
     */
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(8)
        val next = decodeChunks("", 11, 16, table, 0)
        decodeChunks("", 7, 22, table, next)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeChunks(encoded: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[index++] = decode(seed, maskSingleChar(encoded.substring(offset, offset + length)))
            offset += length
            if (offset >= encoded.length) {
                return index
            }
            // the length of the next chunk is stored in the character preceding it
            length = encoded[offset].code
            offset++
        }
    }

    /**
     * Only one-character chunks are XORed here first.
     */
    private fun maskSingleChar(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    /**
     * Position i uses the key for i modulo 7, XORed with seed, so every seventh character reuses a
     * key.
     */
    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 73
                1 -> 72
                2 -> 127
                3 -> 17
                4 -> 12
                5 -> 52
                else -> 37
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
