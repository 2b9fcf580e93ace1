/*
 * Encodes and decodes UiSettings as a four-element structure whose serial names come from a string
 * table built when the object initializes. Writing hands the open structure to UiSettings.write,
 * which skips defaults. Reading accepts elements in any order or in one fixed sequence and fills
 * anything absent with the same defaults the data class declares. The descriptor's element order,
 * childSerializers and the indexes used in write and deserialize must all agree.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object UiSettingsSerializer : GeneratedSerializer<UiSettings> {
    // Serial names are stored encrypted and decoded when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * Each element is added as optional (true), so input may omit any of them; the 4 must match
     * the number of addElement calls.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[7], UiSettingsSerializer, 4
    ).also { it.addElement(strings[2], true); it.addElement(strings[6], true); it.addElement(strings[0], true); it.addElement(strings[4], true) }

    override fun serialize(encoder: Encoder, value: UiSettings) {
        val output = encoder.beginStructure(descriptor)
        UiSettings.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): UiSettings {
        var name: String? = null
        // windowMode cannot use null to mark absence, so bit 2 of index records whether it was
        // read, while the other fields rely on staying null.
        var windowMode: Boolean = false
        var theme: ReleaseChannel? = null
        var language: Language? = null
        val inputClass = decoder.beginStructure(descriptor)
        var flag = true
        var index = 0

        if (inputClass.decodeSequentially()) {
            name = inputClass.decodeStringElement(descriptor, 0)
            windowMode = inputClass.decodeBooleanElement(descriptor, 1)
            theme = inputClass.decodeSerializableElement(descriptor, 2, ReleaseChannelSerializer)
            language = inputClass.decodeSerializableElement(descriptor, 3, LanguageSerializer)
            // Int.MAX_VALUE sets every bit, marking all four elements, windowMode included, as
            // present.
            index = Int.MAX_VALUE
        } else {
            while (flag) {
                // Each element index from the format picks a branch; any index outside 0..3 raises
                // UnknownFieldException.
                when (val decodeElementIndex = inputClass.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> flag = false
                    0 -> {
                        name = inputClass.decodeStringElement(descriptor, 0)
                        index = index or 1
                    }

                    1 -> {
                        windowMode = inputClass.decodeBooleanElement(descriptor, 1)
                        index = index or 2
                    }

                    2 -> {
                        // The value decoded so far is passed as the previous value, letting the
                        // format combine a repeated element with the earlier one.
                        theme = inputClass.decodeSerializableElement(descriptor, 2, ReleaseChannelSerializer, theme)
                        index = index or 4
                    }

                    3 -> {
                        language = inputClass.decodeSerializableElement(descriptor, 3, LanguageSerializer, language)
                        index = index or 8
                    }

                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }

        // Example: input holding only element 1 = true leaves index at 2, so windowMode is true
        // and the other three properties take their defaults.
        inputClass.endStructure(descriptor)
        // Elements missing from the input fall back to the property defaults
        return UiSettings(
            name ?: "",
            if (index and 2 != 0) windowMode else PlatformInfo.isLinux(),
            theme ?: ReleaseChannel.Light,
            language ?: Language.EN
        )
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order follows the element indexes: String for 0, Boolean for 1, then the
        // ReleaseChannel and Language serializers for 2 and 3.
        return arrayOf(StringSerializer, BooleanSerializer, ReleaseChannelSerializer, LanguageSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(8)
        var count = 0
        var blob = ""
        var key = 111
        var chunkLength = 5
        var position = 0
        var secondBlob = false
        while (true) {
            // Chunks fill the 8-slot table in order; the second pass restarts with key 3 and a
            // first chunk of 11 chars.
            table[count++] = decodeChunk(key, blob.substring(position, position + chunkLength))
            position += chunkLength
            if (position < blob.length) {
                // Every further chunk is preceded by its length
                chunkLength = blob[position].code
                position++
            } else if (!secondBlob) {
                blob = ""
                key = 3
                chunkLength = 11
                position = 0
                secondBlob = true
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk is XORed with 0x7f here and again in the loop below.
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 111
                1 -> 61
                2 -> 36
                3 -> 57
                4 -> 60
                5 -> 104
                else -> 127
            }
            // For key 111 at index 0 the mask is also 111, so key xor mask is 0 and that char
            // stays unchanged.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
