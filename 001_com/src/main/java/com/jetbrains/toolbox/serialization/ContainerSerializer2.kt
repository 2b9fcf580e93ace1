/*
 * Serializes Descriptor as a two-element structure: a nullable string and a nullable KeyValue
 * handled by KeyValueSerializer. The init block rebuilds a name table from encoded text and then
 * builds the descriptor from it. Writing delegates to Descriptor.write between beginStructure and
 * endStructure. Reading collects both elements plus a bitmask of those seen, and whether
 * FlowGuard.token() is null decides how the reading loop runs.
 */
@file:OptIn(
    kotlinx.serialization.InternalSerializationApi::class,
    kotlinx.serialization.ExperimentalSerializationApi::class
)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
public object ContainerSerializer2 : GeneratedSerializer<Descriptor> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    /**
     * Each chunk's length comes from the char just past the previous chunk, and each decoded chunk
     * fills the next slot. When the first block runs out, the loop switches once to a second block
     * with its own seed and first length, and stops when that block also runs out.
     */
    init {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 0x1a
        var offset = -1
        var seed = 72
        var lastPart = false
        while (true) {
            offset++
            val chunk = encoded.substring(offset, offset + chunkLength)
            decoded[count++] = decodeString(seed, toCharBuffer(chunk))
            offset += chunkLength
            if (offset < length) {
                chunkLength = encoded[offset].code
            } else if (!lastPart) {
                // the remaining strings come from a second block with its own seed
                encoded = ""
                length = encoded.length
                chunkLength = 7
                offset = -1
                seed = 103
                lastPart = true
            } else {
                break
            }
        }
        // The cast holds only if the loop filled all six slots.
        strings = decoded as Array<String>
        // The serial name comes from strings[0], and 2 is the element count. The addElement calls
        // define elements 0 and 1 in that order, both marked optional.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2)
        pluginDescriptor.addElement(strings[5], true)
        pluginDescriptor.addElement(strings[2], true)
        descriptor = pluginDescriptor
    }

    /**
     * Only single-char chunks get an extra xor with a fixed mask before the shared decoding step.
     */
    private fun toCharBuffer(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
        return chars
    }

    /**
     * Each char is xored with the seed combined with one of seven key values picked by index mod
     * 7, so index 7 reuses the key of index 0. Interning makes equal results share one instance.
     */
    private fun decodeString(seed: Int, chars: CharArray): String {
        val length: Int = chars.size
        var index = 0
        while (length > index) {
            chars[index] = (chars[index].code xor (seed xor intArrayOf(0x13, 0x54, 0x7F, 0x0B, 0x0A, 0x74, 0x71)[index % 7])).toChar()
            index++
        }
        return String(chars).intern()
    }

    override fun serialize(encoder: Encoder, value: Descriptor) {
        val desc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(desc)
        Descriptor.write(value, output, desc)
        output.endStructure(desc)
    }

    /**
     * With a non-null token, sequential decoding reads both elements and sets seen0 to
     * Int.MAX_VALUE. Otherwise the loop takes indices in any order until -1; for example, 1 then 0
     * gives seen0 2 then 3. With a null token the loop makes one pass, even after sequential
     * reading: index 0 reads element 0 and then element 1, and index 1 reads element 1 only.
     */
    override fun deserialize(decoder: Decoder): Descriptor {
        val desc = descriptor
        var seen0 = 0
        var version0: String? = null
        val flowToken: String? = FlowGuard.token()
        var env0: KeyValue? = null
        val input: CompositeDecoder = decoder.beginStructure(desc)
        var decodedAll = false
        if (input.decodeSequentially()) {
            version0 = input.decodeNullableSerializableElement(desc, 0, String.serializer())
            env0 = input.decodeNullableSerializableElement(desc, 1, KeyValueSerializer)
            seen0 = Int.MAX_VALUE
            decodedAll = flowToken != null
        }
        if (!decodedAll) {
            loop@ while (true) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        version0 = input.decodeNullableSerializableElement(desc, 0, String.serializer(), version0)
                        seen0 = seen0 or 1
                        // without a token, decoding goes on with element 1
                        if (flowToken != null) continue@loop
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                env0 = input.decodeNullableSerializableElement(desc, 1, KeyValueSerializer, env0)
                seen0 = seen0 or 2
                if (flowToken == null) break@loop
            }
        }
        input.endStructure(desc)
        return Descriptor(seen0, version0, env0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        val serializers: Array<KSerializer<*>> = arrayOf<KSerializer<*>>(String.serializer().nullable, KeyValueSerializer.nullable)
        return serializers
    }
}
