/*
 * Serializes and deserializes RegisterUiFusGroupsRequest as a two-element structure whose elements
 * are both lists of strings. The element and structure names come from a private table that is
 * filled once when the object initializes. To fill it, length-prefixed chunks are cut out of
 * blobs, and each character is XOR-ed with a key and a mask that depends on its position.
 * Deserialization reads either in sequence or by element index into two locals, and it needs both
 * of them before it builds the request.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ListPairSerializer : GeneratedSerializer<RegisterUiFusGroupsRequest> {
    /**
     * This is lazy so that the descriptor is read only after strings and serialDescriptor, which
     * are declared below and initialized in declaration order, already hold values.
     */
    override val descriptor by lazy { serialDescriptor }

    override fun serialize(encoder: Encoder, value: RegisterUiFusGroupsRequest) {
        // The value, the open structure encoder and the descriptor are passed to
        // RegisterUiFusGroupsRequest.self, and the structure is closed only after that call
        // returns.
        val output = encoder.beginStructure(descriptor)
        RegisterUiFusGroupsRequest.self(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): RegisterUiFusGroupsRequest {
        var bitMask0 = 0
        var local0: List<String>? = null
        var local1: List<String>? = null
        var input = decoder.beginStructure(descriptor)
        var index: Int
        // In sequential mode indices 0 and 1 are read in order without asking the decoder for
        // indices, and the mask is then set with every bit on.
        if (input.decodeSequentially()) {
            local0 = input.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()))
            local1 = input.decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()))
            bitMask0 = Int.MAX_VALUE
        } else loop@ while (true) {
            index = input.decodeElementIndex(descriptor)
            when (index) {
                0 -> {
                    // Passing the earlier value means a repeated index 0 is handed what was
                    // already decoded rather than starting from nothing.
                    local0 = input.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()), local0)
                    bitMask0 = bitMask0 or 1
                }
                1 -> {
                    local1 = input.decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()), local1)
                    bitMask0 = bitMask0 or 2
                }
                // Any index other than 0, 1 or DECODE_DONE ends decoding with
                // UnknownFieldException.
                CompositeDecoder.DECODE_DONE -> break@loop
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(descriptor)
        // If either element never appeared, its local is still null and the !! throws
        // NullPointerException.
        return RegisterUiFusGroupsRequest(local0!!, local1!!)
    }

    /**
     * The order of the serializers matches element indices 0 and 1 of the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(ListSerializer(String.serializer()), ListSerializer(String.serializer()))
    }

    // Each blob holds chunks prefixed by their length; the first chunk's length is given separately.
    private val strings = arrayOfNulls<String>(6).also {
        var count = 0
        // Each triple holds a blob, the length of its first chunk and the XOR key for that blob.
        // Chunks from both blobs fill one six-slot array, so a seventh chunk would overflow it.
        for ((blob, firstLength, key) in listOf(Triple("", 6, 58), Triple("", 19, 8))) {
            var length = firstLength
            var start = 0
            while (true) {
                it[count++] = decode1(blob.substring(start, start + length), key)
                start += length
                if (start >= blob.length) break
                // The code of the character right after a chunk gives the length of the next
                // chunk. With a first length of 6, the first chunk spans 0 until 6, the next
                // length sits at 6, and the next chunk starts at 7.
                length = blob[start].code
                start++
            }
        }
    }

    /**
     * Elements are added in index order, so strings[1] names element 0 and strings[0] names
     * element 1, while strings[4] names the structure.
     */
    private val serialDescriptor = (PluginGeneratedSerialDescriptor(strings[4]!!, this, 2)
            .also { it.addElement(strings[1]!!, isOptional = false) }
            .also { it.addElement(strings[0]!!, isOptional = false) })

    private fun decode1(strings: String, key: Int) = (strings.toCharArray()).let {
        val i = 100
        // A one-character chunk is XOR-ed with 100 here and then again with the position mask in
        // the loop.
        if (it.size < 2) it[0] = it[0].code.xor(i).toChar()
        var index = 0
        for (char in it) {
            // The position modulo 7 picks one of seven values, so index 7 reuses the first value
            // and index 8 the second.
            val mask = key xor (index % 7).calc(116, 56, 15, 48, 1, 106, 100)
            it[index++] = char.code.xor(mask).toChar()
        }
        String(it).intern()
    }

    private fun Int.calc(vararg values: Int) = values[this]
}
