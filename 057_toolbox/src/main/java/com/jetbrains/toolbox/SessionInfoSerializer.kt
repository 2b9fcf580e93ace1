/*
 * Converts SaveChannelSettingsRequest values to and from a structure of two required strings
 * followed by a required JSON object. serialize passes the field writing to
 * SaveChannelSettingsRequest.`write$Self`. deserialize fills three locals either in fixed order or
 * by element index, and records each arrival as a bit in seen. The serial name and element names
 * come from strings decoded once in init, and childSerializers lists the same three element types
 * in index order.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object SessionInfoSerializer : GeneratedSerializer<SaveChannelSettingsRequest> {
    override fun serialize(encoder: Encoder, value: SaveChannelSettingsRequest) {
        val output = encoder.beginStructure(descriptor)
        SaveChannelSettingsRequest.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveChannelSettingsRequest {
        val input = decoder.beginStructure(descriptor)
        var seen = 0
        var `channelId$FB`: String? = null
        var `serverName$FB`: String? = null
        var `serviceParams$FB`: JsonObject? = null
        // Sequential mode decodes indices 0, 1 and 2 in order and sets seen to Int.MAX_VALUE,
        // which covers all three bits.
        if (input.decodeSequentially()) {
            `channelId$FB` = input.decodeStringElement(descriptor, 0)
            `serverName$FB` = input.decodeStringElement(descriptor, 1)
            `serviceParams$FB` = input.decodeSerializableElement(descriptor, 2,
                    JsonObjectSerializer)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Index -1 ends the loop, indices 0 to 2 set bits 1, 2 and 4, and any other index
                // raises UnknownFieldException.
                val i = input.decodeElementIndex(descriptor)
                when (i) {
                    // no more elements
                    -1 -> break
                    0 -> {
                        `channelId$FB` = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        `serverName$FB` = input.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        // The prior JSON object for this slot is passed along, so a repeated key
                        // decodes with the earlier value available; the string elements take no
                        // prior value.
                        `serviceParams$FB` = input.decodeSerializableElement(descriptor, 2,
                                JsonObjectSerializer, `serviceParams$FB`)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        input.endStructure(descriptor)
        // For example, input that names only elements 1 and 2 gives seen = 2 or 4 = 6 and leaves
        // channelId null.
        return SaveChannelSettingsRequest(seen, `channelId$FB`, `serverName$FB`, `serviceParams$FB`, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, StringSerializer, JsonObjectSerializer)

    // strings used by this serializer, decoded once at initialization
    private val strings: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        // Seven slots are decoded: slot 0 names the structure, and slots 2, 3 and 5 name its
        // elements.
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        // each encoded segment is preceded by its length, the first length is given here
        var data = ""
        var segmentLength = 19
        var key = 37
        var pos = -1
        var lastChunk = false
        // Each segment's length is the character just before it. After the first chunk ends, one
        // more chunk is read with an initial length of 8 and key 75, and the loop exits when that
        // chunk is used up.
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
            segmentLength = 8
            key = 75
            pos = -1
        }
        strings = decoded
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 3)
        // The order of these calls defines indices 0, 1 and 2 to match deserialize, and false
        // makes each element required.
        pluginDescriptor.addElement(strings[2]!!, false)
        pluginDescriptor.addElement(strings[3]!!, false)
        pluginDescriptor.addElement(strings[5]!!, false)
        descriptor = pluginDescriptor
    }

    /**
     * Only segments shorter than two characters have their first character XORed with 0x6f
     * beforehand.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6f).toChar()
        }
        return chars
    }

    /**
     * The XOR value is key XOR a mask chosen by index % 7, so the pattern repeats every seven
     * characters and depends on which chunk's key is passed in.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 33
                1 -> 17
                2 -> 15
                3 -> 14
                4 -> 55
                5 -> 32
                else -> 111
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
