/*
 * Converts Channel values to and from JSON and rejects any non-JSON format. Decoding reads the
 * whole element, refuses anything but an object, and chooses IntegerSetting or BooleanSetting by
 * whether one key is present. Encoding writes a three-entry object whose keys depend on the
 * subtype. Key names and error messages come from a string table filled when the object
 * initializes, before the descriptor and methods use it.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object MessageSerializer : KSerializer<Channel> {
    // Encoded segments of length-prefixed chunks, decoded once on first use
    private val strings: Array<String> = run {
        // Fourteen slots: requireNoNulls below throws if the chunks fill fewer, and a fifteenth
        // chunk would overflow the array.
        val table = arrayOfNulls<String>(14)
        var count = 0
        // Each triple is an encoded text, its XOR key and the length of its first chunk; every
        // later chunk is preceded by one character whose code is that chunk's length.
        for ((encoded, key, firstLength) in listOf(Triple("", 92, 2), Triple("", 24, 5))) {
            var chunkLength = firstLength
            var position = -1
            while (true) {
                // Steps past the length character; on the first pass this moves from -1 to 0.
                // Example: a first length of 2 reads indices 0..1, then position 2 holds the next
                // length, say 3, so that chunk spans 3..5 and position ends at 6.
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

    /**
     * Declared after strings because object properties initialize in order; if moved above it,
     * strings would still be null here.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[4])

    override fun deserialize(decoder: Decoder): Channel {
        if (decoder is JsonDecoder) {
            when (val const: JsonElement = decoder.decodeJsonElement()) {
                !is JsonObject -> {
                    throw SerializationException(
                        strings[7]
                    )
                }

                else -> {
                    return when {
                        // This one key alone decides the subtype; any other object falls back to
                        // BooleanSetting.
                        const.containsKey(strings[13]) -> {
                            decoder.json.decodeFromJsonElement<IntegerSetting>(IntegerSetting.serializer(), const)
                        }

                        else -> {
                            decoder.json.decodeFromJsonElement<BooleanSetting>(BooleanSetting.serializer(), const)
                        }
                    }
                }
            }
        } else {
            throw SerializationException(
                strings[6]
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Channel) {
        if (encoder is JsonEncoder) {
            when (value) {
                is BooleanSetting -> {
                    encoder.encodeJsonElement(
                        JsonObject(
                            mapOf(
                                strings[0] to JsonPrimitive(value.name),
                                strings[9] to value.params,
                                strings[1] to JsonPrimitive(value.isEnabled)
                            )
                        )
                    )
                }

                is IntegerSetting -> {
                    encoder.encodeJsonElement(
                        JsonObject(
                            mapOf(
                                strings[3] to JsonPrimitive(value.name),
                                strings[10] to value.params,
                                strings[2] to JsonPrimitive(value.priority)
                            )
                        )
                    )
                }
            }
        } else {
            throw SerializationException(
                strings[11]
            )
        }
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
                    0 -> 65
                    1 -> 86
                    2 -> 83
                    3 -> 91
                    4 -> 107
                    5 -> 42
                    else -> 15
                }
                // Each character is XORed with the key XORed with a mask cycling over seven
                // values; with key 92 at index 8 the mask is 86, so the character is XORed with
                // 10.
                between[i] = (c.code xor (d xor mask)).toChar()
                i++
            }
        }
    }

    private fun String.toCharBuffer(): CharArray {
        val cs: CharArray = toCharArray()
        if (cs.size < 2) {
            // A single-character chunk gets an extra XOR with 0xf before decodeString runs.
            cs[0] = (cs[0].code xor 0xf).toChar()
        }
        return cs
    }

}
