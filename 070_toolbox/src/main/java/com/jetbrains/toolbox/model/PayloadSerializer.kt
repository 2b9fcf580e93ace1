/*
 * Serializes BooleanSetting through the kotlinx.serialization generated-serializer contract, with
 * a descriptor of three elements: a required string, an optional JsonObject and an optional
 * boolean. Encoding delegates to BooleanSetting.write. Decoding reads elements either sequentially
 * or by index and records the ones that arrived in a bit mask. It then picks the constructor call
 * that leaves absent optional fields at their defaults. The element names and class name come from
 * a string table decoded when the object initializes, and the descriptor reads that table during
 * its own initialization.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import kotlinx.serialization.json.JsonObject

@OptIn(InternalSerializationApi::class)
object PayloadSerializer : GeneratedSerializer<BooleanSetting> {
    // Encoded segments of length-prefixed chunks, decoded once on first use
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(7)
        var count = 0
        // Two encoded texts yield length-prefixed chunks, seven in total, each decoded with its
        // text's key; fewer makes requireNoNulls throw.
        for ((encoded, key, firstLength) in listOf(Triple("", 11, 2), Triple("", 114, 7))) {
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = decodeString(key, encoded.substring(position, position + chunkLength).toCharBuffer())
                position += chunkLength
                if (position >= encoded.length) {
                    break
                }
                chunkLength = encoded[position].code
            }
        }
        table.requireNoNulls()
    }

    override fun serialize(encoder: Encoder, value: BooleanSetting) {
        encoder.encodeStructure(descriptor) {
            BooleanSetting.write(value, this, descriptor)
        }
    }

    /**
     * The count 3 must match the addElement calls and the childSerializers order; index 0 is
     * required, and indices 1 and 2 are optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3).apply {
        addElement(strings[0], false)
        addElement(strings[6], true)
        addElement(strings[1], true)
    }

    override fun deserialize(decoder: Decoder): BooleanSetting {
        var seen = 0
        var name: String? = null
        var params: JsonObject? = null
        var isEnabled = false
        decoder.decodeStructure(descriptor) {
            // Sequential mode, when the format offers it, supplies every element in index order,
            // so all bits of seen are set.
            if (decodeSequentially()) {
                name = decodeStringElement(descriptor, 0)
                params = decodeSerializableElement(descriptor, 1, JsonObject.serializer())
                isEnabled = decodeBooleanElement(descriptor, 2)
                seen = Int.MAX_VALUE
            } else {
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> {
                            name = decodeStringElement(descriptor, 0)
                            seen = seen or 1
                        }

                        1 -> {
                            // Passes the params read so far as the prior value, so a repeated
                            // element reaches the decoder with the earlier result.
                            params = decodeSerializableElement(
                                descriptor,
                                1,
                                JsonObject.serializer(),
                                params
                            )
                            seen = seen or 2
                        }

                        2 -> {
                            isEnabled = decodeBooleanElement(descriptor, 2)
                            seen = seen or 4
                        }

                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // Only the name is mandatory; without bit 1 the decoder reports it missing instead of
        // building an object.
        if ((seen and 1) == 0) {
            throwMissingFieldException(seen, 1, descriptor)
        }
        // Optional elements that were not present keep the constructor defaults
        val hasParams = (seen and 2) != 0
        val hasEnabled = (seen and 4) != 0
        // Example: input with name and isEnabled only gives seen 1 or 4 = 5, so hasParams is false
        // and the third branch leaves params at its default.
        return when {
            hasParams && hasEnabled -> BooleanSetting(name = name!!, params = params!!, isEnabled = isEnabled)
            hasParams -> BooleanSetting(name = name!!, params = params!!)
            hasEnabled -> BooleanSetting(name = name!!, isEnabled = isEnabled)
            else -> BooleanSetting(name = name!!)
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order must follow the descriptor's element indices 0, 1 and 2.
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            JsonObject.serializer(),
            Boolean.serializer()
        )
    }

    private fun decodeString(d: Int, between: CharArray): String {
        val length = between.size
        var i = 0
        while (true) {
            if (length <= i) {
                return String(between).intern()
            } else {
                val c = between[i]
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 82
                    2 -> 76
                    3 -> 70
                    4 -> 59
                    5 -> 22
                    else -> 122
                }
                // Same scheme as MessageSerializer's decoder but with its own masks: key 11 at
                // index 0 meets mask 10, giving an XOR with 1.
                between[i] = (c.code xor (d xor mask)).toChar()
                i++
            }
        }
    }

    private fun String.toCharBuffer(): CharArray {
        val cs: CharArray = toCharArray()
        if (cs.size < 2) {
            // A single-character chunk is first XORed with 0x7a.
            cs[0] = (cs[0].code xor 0x7a).toChar()
        }
        return cs
    }
}
