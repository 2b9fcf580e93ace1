/*
 * Converts ExtendedPayload values to and from a structure with three nullable fields: a JSON
 * object, a string and an arbitrary JSON element. serialize hands the field writing to
 * ExtendedPayload.`write$Self`. deserialize reads the fields either in fixed order or by index,
 * and records which ones arrived in a bitmask. Both paths depend on descriptor, which init builds
 * once from a table of strings it decodes when the object initializes, so the element names and
 * their indices 0 to 2 come from that table.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonElement
import c.b.e.JsonElementSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object ExtendedPayloadSerializer : GeneratedSerializer<ExtendedPayload> {
    override fun serialize(encoder: Encoder, value: ExtendedPayload) {
        // beginStructure and endStructure must bracket the element writes, and the same descriptor
        // goes to all three calls so the encoder sees one shape.
        val output = encoder.beginStructure(descriptor)
        ExtendedPayload.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ExtendedPayload {
        val input = decoder.beginStructure(descriptor)
        var seen = 0
        var `commands$FB`: JsonObject? = null
        var `clientId$FB`: String? = null
        var `serverCredentials$FB`: JsonElement? = null
        // In sequential mode the elements arrive in declaration order with none skipped, so all
        // three are read directly and seen is set to Int.MAX_VALUE, which marks every bit as
        // present.
        if (input.decodeSequentially()) {
            `commands$FB` = input.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer)
            `clientId$FB` = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
            `serverCredentials$FB` = input.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Each call returns the next element's index, or -1 at the end; any index outside
                // 0 to 2 falls to the else branch and raises UnknownFieldException.
                val i = input.decodeElementIndex(descriptor)
                when (i) {
                    // no more elements
                    -1 -> break
                    0 -> {
                        // The value already held for this slot is passed in, so a repeated key is
                        // decoded with the earlier result available rather than from scratch.
                        `commands$FB` = input.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer, `commands$FB`)
                        seen = seen or 1
                    }
                    1 -> {
                        `clientId$FB` = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer, `clientId$FB`)
                        seen = seen or 2
                    }
                    2 -> {
                        `serverCredentials$FB` = input.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer, `serverCredentials$FB`)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        input.endStructure(descriptor)
        // The bitmask records which fields were read; for example, reading only elements 0 and 2
        // gives seen = 1 or 4 = 5, and the field that was never read stays null.
        return ExtendedPayload(seen, `commands$FB`, `clientId$FB`, `serverCredentials$FB`, null)
    }

    /**
     * This order must match the element indices added in init: 0 is the JSON object, 1 the string
     * and 2 the JSON element, each wrapped as nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(JsonObjectSerializer.nullable, StringSerializer.nullable,
                JsonElementSerializer.nullable)

    // strings used by this serializer, decoded once at initialization
    private val strings: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        // The loop below fills seven slots, and slots 1, 2, 4 and 6 supply the descriptor names.
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        // each encoded segment is preceded by its length, the first length is given here
        var data = ""
        var segmentLength = 7
        var key = 107
        var pos = -1
        var lastChunk = false
        // Each pass decodes segmentLength characters after pos and then reads the character at the
        // new pos as the next segment's length. When the first chunk runs out, the loop switches
        // once to a second chunk with key 74 and exits when that chunk ends.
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
            key = 74
            pos = -1
        }
        strings = decoded
        // The element count 3 and the order of the addElement calls fix the indices 0, 1 and 2
        // that deserialize uses, and true marks each element as optional, matching the nullable
        // fields.
        val pluginDescriptor = PluginGeneratedSerialDescriptor(strings[1]!!, this, 3)
        pluginDescriptor.addElement(strings[4]!!, true)
        pluginDescriptor.addElement(strings[2]!!, true)
        pluginDescriptor.addElement(strings[6]!!, true)
        descriptor = pluginDescriptor
    }

    /**
     * A segment shorter than two characters has its first character XORed with 0x4c before the key
     * is applied.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by its position modulo 7, so character 9
     * uses the mask for 9 % 7 = 2; the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 32
                1 -> 120
                2 -> 32
                3 -> 8
                4 -> 102
                5 -> 12
                else -> 76
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
