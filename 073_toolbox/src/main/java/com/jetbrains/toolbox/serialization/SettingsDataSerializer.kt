/*
 * Serializes SettingsData through kotlinx.serialization using a descriptor of six elements, where
 * only the last is optional. serialize opens a structure, delegates the element writes to
 * SettingsData.write and closes the structure. deserialize reads the elements either in fixed
 * order or by index. It records each element it meets in a bitmask and hands the values and mask
 * to SettingsData's seen constructor, which enforces the required elements. childSerializers lists
 * the element serializers in the same index order. The serial name and element names come from a
 * string table decoded in init, which must run before the descriptor is built.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object SettingsDataSerializer : GeneratedSerializer<SettingsData> {
    private val strings: Array<String>

    // Decodes the string table from its two encoded blocks.
    init {
        // Fills ten entries from two blocks, with keys 62 and then 11. A chunk's length is the
        // char code just before it, except for each block's first chunk, whose length is given.
        val decoded = arrayOfNulls<String>(10)
        var count = 0
        var encoded = ""
        var chunkLength = 22
        var offset = -1
        while (true) {
            offset++
            decoded[count++] = decode(62, unmask(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) break
            chunkLength = encoded[offset].code
        }
        encoded = ""
        chunkLength = 16
        offset = -1
        while (true) {
            offset++
            decoded[count++] = decode(11, unmask(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) break
            chunkLength = encoded[offset].code
        }
        strings = decoded as Array<String>
    }

    /**
     * The constructor's 6 is the element count. The order of addElement fixes indices 0 to 5 used
     * by write, deserialize and childSerializers. The flag marks only the last element (tags)
     * optional, matching its empty-list default.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[6], this, 6
    ).apply {
        addElement(strings[8], false)
        addElement(strings[5], false)
        addElement(strings[2], false)
        addElement(strings[0], false)
        addElement(strings[3], false)
        addElement(strings[9], true)
    }

    override fun serialize(encoder: Encoder, value: SettingsData) {
        val descriptor = descriptor
        val output = encoder.beginStructure(descriptor)
        SettingsData.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SettingsData {
        // Bit n is set when element n is decoded, in the layout that SettingsData's seen
        // constructor checks.
        var seen1 = 0
        var enabled = false
        var isPersistent = false
        var host = null as String?
        var token = null as String?
        var label = null as String?
        var tags = null as List<String>?
        val descriptor = descriptor
        val input = decoder.beginStructure(descriptor)
        var decoding = true
        // In sequential mode the format supplies every element in index order. seen1 =
        // Int.MAX_VALUE then sets every bit, so no required-element check can fail.
        if (input.decodeSequentially()) {
            enabled = input.decodeBooleanElement(descriptor, 0)
            isPersistent = input.decodeBooleanElement(descriptor, 1)
            host = input.decodeNullableSerializableElement(descriptor, 2, String.serializer())
            token = input.decodeNullableSerializableElement(descriptor, 3, String.serializer())
            label = input.decodeNullableSerializableElement(descriptor, 4, String.serializer())
            tags =
                input.decodeSerializableElement(descriptor, 5, ListSerializer(String.serializer()))
            seen1 = Int.MAX_VALUE
        } else {
            while (decoding) {
                // decodeElementIndex returns -1 once the structure has no more elements, which
                // ends the loop.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> decoding = false
                    0 -> {
                        enabled = input.decodeBooleanElement(descriptor, 0)
                        seen1 = seen1 or 0x1
                    }
                    1 -> {
                        isPersistent = input.decodeBooleanElement(descriptor, 1)
                        seen1 = seen1 or 0x2
                    }
                    2 -> {
                        // The earlier value is passed as previousValue, so an element that appears
                        // twice is decoded with the first value available to the serializer.
                        host =
                            input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), host)
                        seen1 = seen1 or 0x4
                    }
                    3 -> {
                        token =
                            input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), token)
                        seen1 = seen1 or 0x8
                    }
                    4 -> {
                        label =
                            input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), label)
                        seen1 = seen1 or 0x10
                    }
                    5 -> {
                        // Passing the earlier list lets the list serializer merge a repeated tags
                        // element into it rather than start fresh.
                        tags = input.decodeSerializableElement(
                            descriptor,
                            5,
                            ListSerializer(String.serializer()),
                            tags
                        )
                        seen1 = seen1 or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before construction. A missing required element therefore
        // surfaces from the constructor after the input has been fully read.
        input.endStructure(descriptor)
        // The marker argument is only there to select the seen constructor, so null is passed.
        return SettingsData(seen1, enabled, isPersistent, host, token, label, tags, null)
    }

    /**
     * Entries must stay in descriptor index order. The three string elements are nullable, while
     * the flags and the tag list are not.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Boolean.serializer(),
            Boolean.serializer(),
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            ListSerializer(String.serializer())
        )
    }

    /**
     * A one-character chunk is XORed with 0x26. Longer chunks are returned unchanged.
     */
    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x26).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key XOR a mask that cycles every seven positions. For example, index 7
     * wraps back to the mask 53. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 53
                1 -> 110
                2 -> 65
                3 -> 94
                4 -> 21
                5 -> 57
                else -> 38
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
