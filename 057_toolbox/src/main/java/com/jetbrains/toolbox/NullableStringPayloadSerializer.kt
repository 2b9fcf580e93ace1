/*
 * Serializes NullableStringPayload as a structure with one string element that may be null. Writes
 * are delegated to NullableStringPayload.writeSelf, and deserialize rebuilds the value from
 * sequential or indexed input. The descriptor's names come from a string table that unpack, unmask
 * and decode fill during object initialization, before descriptor is built.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object NullableStringPayloadSerializer : GeneratedSerializer<NullableStringPayload> {
    // names are kept encoded in two parts, each entry prefixed by its length
    private val strings: Array<String> = ArrayList<String>(5).also {
        unpack("", 5, 31, it)
        // Appends to the same list after the first call's entries.
        unpack("", 11, 7, it)
    }.toTypedArray()

    /**
     * strings[3] is the serial name and strings[2] the element name; false marks the element as
     * required, not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
        addElement(strings[2], false)
    }

    override fun serialize(encoder: Encoder, obj: NullableStringPayload) {
        val output = encoder.beginStructure(descriptor)
        NullableStringPayload.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): NullableStringPayload {
        val serialDesc = descriptor
        var bitMask0 = 0
        var local0: String? = null
        val input = decoder.beginStructure(serialDesc)
        if (input.decodeSequentially()) {
            // A decoded null is kept as null. The mask becomes all ones because sequential
            // decoding supplies the elements in order.
            local0 = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer) as String?
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@while (true) {
                val index = input.decodeElementIndex(serialDesc)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // Passing local0 as the previous value gives the decoder what was read
                        // earlier if index 0 appears more than once.
                        local0 = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer, local0) as String?
                        bitMask0 = bitMask0 or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(serialDesc)
        // If element 0 never appeared, local0 stays null and bit 0 of the mask stays clear.
        return NullableStringPayload(bitMask0,local0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Wrapping the element serializer as nullable matches the nullable element decoded above.
        return arrayOf(StringSerializer.nullable)
    }

    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var length = firstLength
        var start = 0
        while (true) {
            into.add(decode(key, unmask(packed.substring(start, start + length))))
            start += length
            if (start >= packed.length) {
                return
            }
            length = packed[start].code
            start++
        }
    }

    private fun unmask(part: String): CharArray {
        val chars = part.toCharArray()
        // Only one-char entries get this extra XOR with 0x2a before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    /**
     * The key is combined with a mask that repeats every seven chars. With key 31, index 0 is
     * XORed with 31 xor 45 = 50, and index 6 with 31 xor 42 = 53.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 45
                1 -> 55
                2 -> 49
                3 -> 102
                4 -> 22
                5 -> 4
                else -> 42
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
