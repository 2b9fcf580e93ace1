/*
 * Converts SaveInstallLocationRequest values to and from a structure with one required string
 * element. serialize delegates the field writing to SaveInstallLocationRequest.`write$Self`, and
 * deserialize reads the single string either directly or through the index loop. Both paths use a
 * descriptor that init builds from a table of strings decoded once when the object initializes.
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

object NamedTokenSerializer : GeneratedSerializer<SaveInstallLocationRequest> {
    override fun serialize(encoder: Encoder, value: SaveInstallLocationRequest) {
        val output = encoder.beginStructure(descriptor)
        SaveInstallLocationRequest.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveInstallLocationRequest {
        val input = decoder.beginStructure(descriptor)
        var seen = 0
        var `path$FB`: String? = null
        // Sequential mode reads element 0 directly and sets seen to Int.MAX_VALUE, so every bit
        // counts as present.
        if (input.decodeSequentially()) {
            `path$FB` = input.decodeStringElement(descriptor, 0)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Index -1 ends the loop, and any index other than 0 raises UnknownFieldException.
                // If the input never names index 0, path stays null and seen stays 0.
                val i = input.decodeElementIndex(descriptor)
                when (i) {
                    // no more elements
                    -1 -> break
                    0 -> {
                        `path$FB` = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        input.endStructure(descriptor)
        // seen is 1 when the path arrived and 0 when it did not.
        return SaveInstallLocationRequest(seen, `path$FB`, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer)

    // strings used by this serializer, decoded once at initialization
    private val strings: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        // Five slots are decoded: slot 0 becomes the serial name and slot 1 the element name.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        // each encoded segment is preceded by its length, the first length is given here
        var data = ""
        var segmentLength = 19
        var key = 84
        var pos = -1
        var lastChunk = false
        // Segments are read back to back, and each is preceded by a length character. After the
        // first chunk, the loop restarts once on a second chunk with length 7 and key 89, then
        // stops.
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
            key = 89
            pos = -1
        }
        strings = decoded
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 1)
        // false marks the element as required, and it becomes index 0 in deserialize.
        pluginDescriptor.addElement(strings[1]!!, false)
        descriptor = pluginDescriptor
    }

    /**
     * A segment shorter than two characters has its first character XORed with 0x69 first.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    /**
     * Character i is XORed with key XOR the mask for i % 7; for example, index 8 uses the mask for
     * 1.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 97
                1 -> 110
                2 -> 53
                3 -> 98
                4 -> 35
                5 -> 121
                else -> 105
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
