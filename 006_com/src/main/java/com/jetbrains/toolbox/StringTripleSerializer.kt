/*
 * Serializes and deserializes RenameApplicationRequest as a structure of three string elements.
 * The descriptor's structure and element names come from a seven-slot table that is filled at
 * object initialization. To fill it, two blobs are split into length-prefixed chunks and each
 * character is XOR-ed with a per-blob key and a mask picked by position. Reading accepts either
 * sequential decoding or indexed elements in any order, and all three strings must arrive before
 * the request is built.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object StringTripleSerializer : GeneratedSerializer<RenameApplicationRequest> {
    /**
     * This is lazy because properties initialize top to bottom, and serialDescriptor would still
     * be null if it were read at this point.
     */
    override val descriptor by lazy { serialDescriptor }

    override fun serialize(encoder: Encoder, value: RenameApplicationRequest) {
        // The encoder is opened for the structure, RenameApplicationRequest.self is given the
        // value, encoder and descriptor, and the structure is then closed.
        val output = encoder.beginStructure(descriptor)
        RenameApplicationRequest.self(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): RenameApplicationRequest {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var input = decoder.beginStructure(descriptor)
        var index: Int
        // Sequential decoding takes elements 0, 1 and 2 in fixed order and sets every bit of the
        // mask.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(descriptor, 0)
            local1 = input.decodeStringElement(descriptor, 1)
            local2 = input.decodeStringElement(descriptor, 2)
            bitMask0 = Int.MAX_VALUE
        } else loop@ while (true) {
            index = input.decodeElementIndex(descriptor)
            when (index) {
                0 -> {
                    // A repeated index simply overwrites the earlier string, because no previous
                    // value is passed.
                    local0 = input.decodeStringElement(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                }
                1 -> {
                    local1 = input.decodeStringElement(descriptor, 1)
                    bitMask0 = bitMask0 or 2
                }
                2 -> {
                    local2 = input.decodeStringElement(descriptor, 2)
                    bitMask0 = bitMask0 or 4
                }
                CompositeDecoder.DECODE_DONE -> break@loop
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(descriptor)
        // Any element that never arrived leaves its local null, so the !! throws
        // NullPointerException.
        return RenameApplicationRequest(local0!!, local1!!, local2!!)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(String.serializer(), String.serializer(), String.serializer())
    }

    // Each blob holds chunks prefixed by their length; the first chunk's length is given separately.
    private val strings = arrayOfNulls<String>(7).also {
        var count = 0
        // Both blobs write into the same seven-slot array through count, so together they can
        // yield at most seven chunks.
        for ((blob, firstLength, key) in listOf(Triple("", 7, 37), Triple("", 7, 78))) {
            var length = firstLength
            var start = 0
            while (true) {
                it[count++] = decode1(blob.substring(start, start + length), key)
                start += length
                if (start >= blob.length) break
                // A chunk's length is the code of the character that precedes it. For example, a
                // first length of 7 covers 0 until 7, the length of the second chunk is read at 7,
                // and that chunk starts at 8.
                length = blob[start].code
                start++
            }
        }
    }

    /**
     * The addition order fixes the indices: strings[6] is element 0, strings[3] is element 1 and
     * strings[1] is element 2, and strings[2] names the structure.
     */
    private val serialDescriptor = (PluginGeneratedSerialDescriptor(strings[2]!!, this, 3)
            .also { it.addElement(strings[6]!!, isOptional = false) }
            .also { it.addElement(strings[3]!!, isOptional = false) }
            .also { it.addElement(strings[1]!!, isOptional = false) })

    private fun decode1(strings: String, key: Int) = (strings.toCharArray()).let {
        val i = 88
        // A single-character chunk gets an extra XOR with 88 before the per-position XOR below.
        if (it.size < 2) it[0] = it[0].code.xor(i).toChar()
        var index = 0
        for (char in it) {
            // index % 7 stays within 0 to 6, so calc always indexes inside its seven values.
            val mask = key xor (index % 7).calc(84, 83, 74, 93, 5, 13, 88)
            it[index++] = char.code.xor(mask).toChar()
        }
        String(it).intern()
    }

    private fun Int.calc(vararg values: Int) = values[this]
}
