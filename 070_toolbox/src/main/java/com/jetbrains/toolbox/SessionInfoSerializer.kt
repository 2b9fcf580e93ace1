/*
 * Reads and writes SaveChannelSettings as a structure of three required elements: two strings and
 * a JSON object. Its serial name and element names are picked from a seven-entry string table
 * unpacked at initialization, which is why strings precedes descriptor. Writing delegates to
 * SaveChannelSettings.writeSelf inside beginStructure and endStructure. Reading fills the three
 * values plus a presence mask and passes them to the constructor; an index beyond 2 fails with
 * UnknownFieldException.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Suppress("unused")
@OptIn(InternalSerializationApi::class)
object SessionInfoSerializer : GeneratedSerializer<SaveChannelSettings> {
    private val strings: Array<String> = unpackStrings()

    /**
     * The elements named by entries 5, 6 and 3 take indices 0, 1 and 2 in that order, and false
     * makes each one required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 3).also {
            it.addElement(strings[5], false)
            it.addElement(strings[6], false)
            it.addElement(strings[3], false)
        }

    override fun serialize(encoder: Encoder, value: SaveChannelSettings) {
        val composite = encoder.beginStructure(descriptor)
        SaveChannelSettings.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveChannelSettings {
        // Presence mask: both strings alone give 0b011 = 3, and all three elements give 7.
        var seen1 = 0
        var element0: String? = null
        var element1: String? = null
        var element2: JsonObject? = null

        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            // Strings use the primitive decodeStringElement, which takes no previous value.
            element0 = composite.decodeStringElement(descriptor, 0)
            element1 = composite.decodeStringElement(descriptor, 1)
            element2 = composite.decodeSerializableElement(descriptor, 2, JsonObjectSerializer)
            // All bits are set because sequential input supplies every element.
            seen1 = Int.MAX_VALUE
        } else {
            var proceed = true
            while (proceed) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> proceed = false
                    0 -> {
                        // A repeated string key overwrites element0, and bit 1 is already set.
                        element0 = composite.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        element1 = composite.decodeStringElement(descriptor, 1)
                        seen1 = seen1 or 0b10
                    }
                    2 -> {
                        // Only the JSON object decode receives element2 as its previous value.
                        element2 = composite.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, element2)
                        seen1 = seen1 or 0b100
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        return SaveChannelSettings(seen1, element0, element1, element2, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order and types must match the descriptor's indices 0, 1 and 2.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer)
    }

    // Strings are stored in two masked segments, each a run of chunks led by their length
    private fun unpackStrings(): Array<String> {
        val out = arrayOfNulls<String>(7)
        var count = 0
        // The first segment starts with a 19-char chunk under key 36, and the second with a 7-char
        // chunk under key 35.
        for ((packed, firstLength, key) in listOf(Triple("", 19, 36), Triple("", 7, 35))) {
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = unmask(key, packed.substring(pos, pos + length))
                pos += length
                if (pos >= packed.length) break
                // pos now sits on a length char; if its code is 4, the next chunk is the four
                // chars after it, and pos advances 5 in total.
                length = packed[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk gets an extra XOR with 0x39 first.
            chars[0] = (chars[0].code xor 0x39).toChar()
        }
        for (index in chars.indices) {
            // For key 36 at index 0, the applied mask is 36 xor 115 = 87; the salts repeat every
            // seven indices.
            val salt = when (index % 7) {
                0 -> 115
                1 -> 89
                2 -> 84
                3 -> 28
                4 -> 68
                5 -> 124
                else -> 57
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
