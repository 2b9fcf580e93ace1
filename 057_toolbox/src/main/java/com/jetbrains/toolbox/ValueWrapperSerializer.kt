/*
 * Converts SaveSettingsRequest values to and from a structure whose single required element is an
 * AppSettings value handled by SettingsSerializer. serialize defers the field writing to
 * SaveSettingsRequest.`write$Self`, and deserialize reads that one element either directly or
 * through the index loop. The descriptor comes from init, which decodes a small string table once
 * and takes the structure and element names from it.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

object ValueWrapperSerializer : GeneratedSerializer<SaveSettingsRequest> {
    override fun serialize(encoder: Encoder, value: SaveSettingsRequest) {
        val output = encoder.beginStructure(descriptor)
        SaveSettingsRequest.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveSettingsRequest {
        val input = decoder.beginStructure(descriptor)
        var seen = 0
        var `settings$FB`: AppSettings? = null
        if (input.decodeSequentially()) {
            // Sequential mode decodes element 0 with SettingsSerializer and sets seen to
            // Int.MAX_VALUE.
            `settings$FB` = input.decodeSerializableElement(descriptor, 0, SettingsSerializer)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                val i = input.decodeElementIndex(descriptor)
                when (i) {
                    // no more elements
                    -1 -> break
                    0 -> {
                        // Passing the current settings value lets a repeated key decode with the
                        // earlier result available. Index -1 ends the loop, and any index other
                        // than 0 throws UnknownFieldException.
                        `settings$FB` = input.decodeSerializableElement(descriptor, 0, SettingsSerializer, `settings$FB`)
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        input.endStructure(descriptor)
        // seen is 1 if settings were read; otherwise it is 0 and settings stays null.
        return SaveSettingsRequest(seen, `settings$FB`, null)
    }

    /**
     * SettingsSerializer must sit at index 0 to match the one element added in init.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(SettingsSerializer)

    // strings used by this serializer, decoded once at initialization
    private val strings: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        // Five slots are decoded: slot 1 is the serial name and slot 2 the element name.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        // each encoded segment is preceded by its length, the first length is given here
        var data = ""
        var segmentLength = 5
        var key = 87
        var pos = -1
        var lastChunk = false
        // The first chunk starts with length 5 and key 87, and the second with length 7 and key
        // 75. Within a chunk, each further segment length is read from the character that follows
        // the previous segment.
        while (true) {
            pos++
            decoded[count++] = decode(key, toChars(data.substring(pos, pos + segmentLength)))
            pos += segmentLength
            if (pos < data.length) {
                segmentLength = data[pos].code
                continue
            }
            if (lastChunk) {
                break
            }
            lastChunk = true
            data = ""
            segmentLength = 7
            key = 75
            pos = -1
        }
        strings = decoded
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[1]!!, this, 1)
        pluginDescriptor.addElement(strings[2]!!, false)
        descriptor = pluginDescriptor
    }

    /**
     * Segments shorter than two characters have their first character XORed with 0x67 before
     * decode applies the key.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR the mask for its index % 7; index 6 falls to the else
     * branch, 103.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 72
                1 -> 17
                2 -> 79
                3 -> 109
                4 -> 102
                5 -> 22
                else -> 103
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
