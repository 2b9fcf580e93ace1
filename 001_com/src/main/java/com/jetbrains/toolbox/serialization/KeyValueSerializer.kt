/*
 * Reads and writes KeyValue as a two-element structure of required strings. The init block
 * rebuilds the name table from encoded text and then builds the descriptor, so both exist before
 * any call. serialize wraps KeyValue.write in beginStructure and endStructure. deserialize
 * collects key and value with a seen bitmask and passes them to the KeyValue constructor, which
 * throws if either is missing. Whether FlowGuard.token() is null decides how the reading loop
 * proceeds.
 */
@file:OptIn(
    kotlinx.serialization.InternalSerializationApi::class,
    kotlinx.serialization.ExperimentalSerializationApi::class
)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

public object KeyValueSerializer : GeneratedSerializer<KeyValue> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    /**
     * Fills six slots chunk by chunk, taking each chunk's length from the char after the previous
     * one. It then switches once to a second block with its own seed.
     */
    init {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 0x05
        var offset = -1
        var seed = 82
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
                chunkLength = 4
                offset = -1
                seed = 40
                lastPart = true
            } else {
                break
            }
        }
        strings = decoded as Array<String>
        // Element names come from strings[1] and strings[4]. false marks both elements as
        // required, unlike the optional elements in ContainerSerializer2.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 2)
        pluginDescriptor.addElement(strings[1], false)
        pluginDescriptor.addElement(strings[4], false)
        descriptor = pluginDescriptor
    }

    /**
     * Only single-char chunks get an extra xor with a fixed mask.
     */
    private fun toCharBuffer(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
        return chars
    }

    /**
     * Xors each char with the seed and one of seven key values picked by index mod 7, then interns
     * the result.
     */
    private fun decodeString(seed: Int, chars: CharArray): String {
        val length: Int = chars.size
        var index = 0
        while (length > index) {
            chars[index] = (chars[index].code xor (seed xor intArrayOf(0x1E, 0x74, 0x56, 0x5F, 0x61, 0x23, 0x71)[index % 7])).toChar()
            index++
        }
        return String(chars).intern()
    }

    override fun serialize(encoder: Encoder, value: KeyValue) {
        val desc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(desc)
        KeyValue.write(value, output, desc)
        output.endStructure(desc)
    }

    /**
     * A non-null token lets indices arrive in any order until -1; for example, 1 then 0 gives
     * seen0 2 then 3. A null token allows one pass: index 0 reads key and then value, while index
     * 1 reads value only. The index 1 case leaves bit 1 clear, so the KeyValue constructor throws.
     */
    override fun deserialize(decoder: Decoder): KeyValue {
        val desc = descriptor
        var seen0 = 0
        var key0: String? = null
        var value0: String? = null
        val flowToken: String? = FlowGuard.token()
        val input: CompositeDecoder = decoder.beginStructure(desc)
        var decodedAll = false
        if (input.decodeSequentially()) {
            key0 = input.decodeStringElement(desc, 0)
            value0 = input.decodeStringElement(desc, 1)
            seen0 = Int.MAX_VALUE
            decodedAll = flowToken != null
        }
        if (!decodedAll) {
            loop@ while (true) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        key0 = input.decodeStringElement(desc, 0)
                        seen0 = seen0 or 1
                        // without a token, decoding goes on with element 1
                        if (flowToken != null) continue@loop
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                value0 = input.decodeStringElement(desc, 1)
                seen0 = seen0 or 2
                if (flowToken == null) break@loop
            }
        }
        input.endStructure(desc)
        return KeyValue(seen0, key0, value0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        val serializers: Array<KSerializer<*>> = arrayOf<KSerializer<*>>(String.serializer(), String.serializer())
        return serializers
    }
}
