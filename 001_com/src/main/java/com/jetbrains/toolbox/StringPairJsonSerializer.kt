/*
 * Converts a FusEventRequest to and from a three-element structure made of two strings followed by
 * a JsonObject. decodeStrings builds the name table when the object initializes. descriptor
 * registers table entries 2, 4 and 3 as elements 0, 1 and 2, which is the same order that
 * childSerializers and deserialize use. deserialize accepts elements either in fixed order or by
 * index, and hands the constructor a bitmask of the elements it saw.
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

object StringPairJsonSerializer : GeneratedSerializer<FusEventRequest> {
    /**
     * Kept above descriptor because property initializers run in declaration order and descriptor
     * reads this array.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = run {
        // Table entry 6 names the structure, and the count of 3 bounds the indices that
        // deserialize handles.
        val h = PluginGeneratedSerialDescriptor(strings[6], this, 3)
        h.addElement(strings[2], false)
        h.addElement(strings[4], false)
        h.addElement(strings[3], false)
        return@run h
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: FusEventRequest) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // Field writing is left to the request's write, which is called between beginStructure and
        // endStructure.
        FusEventRequest.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FusEventRequest {
        var deviceID: String? = null
        var eventID: JsonObject? = null
        var groupID: String? = null
        val descriptor = descriptor
        // Bits 1, 2 and 4 mark elements 0, 1 and 2.
        var idx = 0
        val compositeDecoder = decoder.beginStructure(descriptor)
        if (compositeDecoder.decodeSequentially()) {
            deviceID = compositeDecoder.decodeStringElement(descriptor, 0)
            groupID = compositeDecoder.decodeStringElement(descriptor, 1)
            // Element 2 is the only one decoded with JsonObjectSerializer, which matches the third
            // child serializer.
            eventID = compositeDecoder.decodeSerializableElement(descriptor, 2, JsonObjectSerializer)
            idx = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        deviceID = compositeDecoder.decodeStringElement(descriptor, 0)
                        idx = idx or 1
                    }
                    1 -> {
                        groupID = compositeDecoder.decodeStringElement(descriptor, 1)
                        idx = idx or 2
                    }
                    2 -> {
                        // The earlier value is passed as the last argument, so a repeated element
                        // 2 is given what was read before.
                        eventID = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            2,
                            JsonObjectSerializer,
                            eventID
                        )
                        idx = idx or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Example: when elements 0 and 2 are present, the mask is 1 or 4 = 5 and groupID is left
        // null.
        return FusEventRequest(idx, deviceID, groupID, eventID, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer, JsonObjectSerializer)
    }

    private fun toXorChars(str: String): CharArray {
        val result = str.toCharArray()
        if (result.size < 2) {
            // Only for a one-char string, whose char is XORed with 37.
            result[0] = (result[0].code xor 37).toChar()
        }
        return result
    }

    // XORs every char with the key and a value chosen by its position.
    private fun transformChars(key: Int, chars: CharArray): String {
        // Example with key 47: offset 4 is slot 4, so its char is XORed with 47 xor 14 = 33.
        for (offset in chars.indices) {
            val c: Char = (chars[offset].code xor (key xor
                    when (offset % 7) {
                        4 -> 14
                        5 -> 20
                        6 -> 37
                        0 -> 127
                        1 -> 39
                        2 -> 30
                        else -> 36
                    })).toChar()
            chars[offset] = c
        }
        return String(chars).intern()
    }

    // Decodes the string table from two length-prefixed segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val input = arrayOfNulls<String>(7)
        var idx = 0
        var marker = ""
        var off = "".length
        // This is the length of the first entry, and later lengths are read from the char before
        // each entry.
        var inc = 5
        var pos = -1
        outerLabel@ while (true) {
            var key = 47
            var part = marker.substring(++pos, pos + inc)
            var offset = -1
            while (true) {
                val decoded = transformChars(key, toXorChars(part))
                when (offset) {
                    0 -> {
                        input[idx++] = decoded
                        pos += inc
                        if (pos >= off) {
                            // Reached only after the second segment runs out, and the cast assumes
                            // all seven slots were filled.
                            return input as Array<String>
                        }
                        inc = marker[pos].code
                    }
                    else -> {
                        input[idx++] = decoded
                        pos += inc
                        if (pos < off) {
                            inc = marker[pos].code
                            continue@outerLabel
                        }
                        // The first segment is finished, so this switches to the second, whose
                        // first entry has no length char and is 7 chars long.
                        marker = ""
                        off = "".length
                        inc = 7
                        pos = -1
                    }
                }
                // Entries of the second segment are decoded with key 87 instead of 47.
                key = 87
                part = marker.substring(++pos, pos + inc)
                offset = 0
            }
        }
    }
}
