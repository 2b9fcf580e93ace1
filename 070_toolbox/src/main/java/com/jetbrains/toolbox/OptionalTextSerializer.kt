/*
 * Serializes OpenLinkRequest as a structure holding one required string element, named from a
 * string table filled when the object initializes. Encoding delegates field output to
 * OpenLinkRequest.write inside a begin/end pair. Decoding reads the element sequentially or by
 * index, records it in a seen bitmask, and passes the mask to the constructor. The table is
 * declared first, so it exists before descriptor is built.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object OptionalTextSerializer : GeneratedSerializer<OpenLinkRequest> {
    // String table, decoded from two encoded chunks when the object is initialized
    private val strings: Array<String> = Array(5) { "" }.also { table ->
        var index = 0
        // Two parts are walked in turn, and each starts with a seven-character chunk. After each
        // chunk, the next character's code gives the length of the following chunk.
        var data = ""
        var length = data.length
        var chunk = 7
        // Incremented to 0 before the first substring is taken; afterwards the same increment
        // moves past each length character.
        var offset = -1
        var key = 61
        var lastPart = false
        while (true) {
            offset++
            table[index++] = decode(key, toChars(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                chunk = data[offset].code
                continue
            }
            // The first time data runs out, the loop switches to the second part with key 117
            // while index keeps counting up; the second time, the loop ends.
            if (lastPart) break
            data = ""
            length = data.length
            chunk = 7
            offset = -1
            key = 117
            lastPart = true
        }
    }

    /**
     * Entry 2 gives the serial name and entry 4 the name of the single required element.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 1).apply {
        addElement(strings[4], false)
    }

    override fun serialize(encoder: Encoder, value: OpenLinkRequest) {
        val output = encoder.beginStructure(descriptor)
        OpenLinkRequest.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OpenLinkRequest {
        val descriptors = ConfigReader.getDescriptors()
        var seen1 = 0
        var text: String? = null
        val input = decoder.beginStructure(descriptor)
        run {
            // Sequential mode reads element 0 directly and sets every bit of seen1. Decoding
            // returns here only if descriptors is null; otherwise it continues into the indexed
            // loop.
            if (input.decodeSequentially()) {
                text = input.decodeStringElement(descriptor, 0)
                seen1 = Int.MAX_VALUE
                if (descriptors == null) return@run
            }
            while (true) {
                // DECODE_DONE ends the loop, and so does the first element 0 when descriptors is
                // non-null. Any other index throws UnknownFieldException. With descriptors null, a
                // repeated index 0 overwrites text.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        text = input.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 0b1
                        if (descriptors != null) break
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // If element 0 never arrived, text stays null and bit 0 of seen1 stays clear.
        return OpenLinkRequest(seen1, text, null)
    }

    /**
     * One string serializer, matching the single element at index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)

    /**
     * A one-character chunk is first XORed with 0x7e; longer chunks pass through unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    /**
     * The position modulo 7 selects a mask, which is XORed with the part key before being applied;
     * positions 0, 7 and 14 all use 21. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 21
                1 -> 39
                2 -> 125
                3 -> 8
                4 -> 1
                5 -> 38
                else -> 126
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
