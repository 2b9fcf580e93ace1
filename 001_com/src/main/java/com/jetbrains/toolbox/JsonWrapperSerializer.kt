/*
 * Converts an InstallFeedjetRequest to and from a structure with one element that holds a
 * JsonObject. decodeStrings fills the name table when the object initializes, and descriptor takes
 * its names from that table. serialize and deserialize both work through descriptor. Decoding
 * records which elements arrived in a bitmask, and that mask goes to the constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object JsonWrapperSerializer : GeneratedSerializer<InstallFeedjetRequest> {
    /**
     * Must stay above descriptor, because object properties initialize top to bottom and
     * descriptor indexes into this array.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = run {
        // Table entry 4 names the structure, and the element count of 1 must match the indices
        // that deserialize accepts.
        val h = PluginGeneratedSerialDescriptor(strings[4], this, 1)
        h.addElement(strings[2], false)
        return@run h
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: InstallFeedjetRequest) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        InstallFeedjetRequest.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): InstallFeedjetRequest {
        var config: JsonObject? = null
        val descriptor = descriptor
        // Bitmask of the elements read, where bit 1 stands for element 0.
        var idx = 0
        val compositeDecoder = decoder.beginStructure(descriptor)
        if (compositeDecoder.decodeSequentially()) {
            config = compositeDecoder.decodeSerializableElement(descriptor, 0, JsonObjectSerializer)
            // The fixed-order path reads every element, so every bit is set.
            idx = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // A value of -1 ends the loop, and any index other than 0 throws
                // UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        config = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            0,
                            JsonObjectSerializer,
                            config
                        )
                        idx = idx or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        // Example: input that holds the element gives mask 1, while an empty structure gives mask
        // 0 and a null config.
        return InstallFeedjetRequest(idx, config, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(JsonObjectSerializer)
    }

    /**
     * Only a one-char string is changed here: its char is XORed with 126, and longer strings pass
     * through unchanged.
     */
    private fun toXorChars(str: String): CharArray {
        val result = str.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 126).toChar()
        }
        return result
    }

    // XORs every char with the key and a value chosen by its position.
    private fun transformChars(key: Int, chars: CharArray): String {
        // Example with key 125: offset 9 falls in slot 9 % 7 = 2, so its char is XORed with 125
        // xor 123 = 6.
        for (offset in chars.indices) {
            val c: Char = (chars[offset].code xor (key xor
                    when (offset % 7) {
                        4 -> 86
                        5 -> 22
                        6 -> 126
                        0 -> 33
                        1 -> 89
                        2 -> 123
                        else -> 58
                    })).toChar()
            chars[offset] = c
        }
        return String(chars).intern()
    }

    // Decodes the string table from two length-prefixed segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val input = arrayOfNulls<String>(5)
        var idx = 0
        var marker = ""
        var off = "".length
        // This is the length of the first entry, and each later length is the code of the char
        // just before that entry.
        var inc = 7
        var pos = -1
        outerLabel@ while (true) {
            var key = 125
            // The ++pos steps past a length char, or moves from -1 to 0 for a segment's first
            // entry, whose length is preset.
            var part = marker.substring(++pos, pos + inc)
            var offset = -1
            while (true) {
                // An offset of -1 marks the first segment and 0 marks the second, and it chooses
                // the branch that stores the result.
                val decoded = transformChars(key, toXorChars(part))
                when (offset) {
                    0 -> {
                        input[idx++] = decoded
                        pos += inc
                        if (pos >= off) {
                            // The unchecked cast relies on every slot being filled by the time the
                            // second segment ends.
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
                        // The first segment is done, so this moves to the second one, which starts
                        // with length 5 and, below, key 120.
                        marker = ""
                        off = "".length
                        inc = 5
                        pos = -1
                    }
                }
                key = 120
                part = marker.substring(++pos, pos + inc)
                offset = 0
            }
        }
    }
}
