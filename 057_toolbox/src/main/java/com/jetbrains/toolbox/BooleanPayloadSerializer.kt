/*
 * Reads and writes BooleanPayload as a structure holding one boolean element. serialize hands the
 * field writes to BooleanPayload.writeSelf between beginStructure and endStructure. deserialize
 * rebuilds the value from either sequential or index-driven input. The descriptor's names come
 * from the strings table, which unpack, unmask and decode fill while the object initializes;
 * strings is declared above descriptor, so it is ready first.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object BooleanPayloadSerializer : GeneratedSerializer<BooleanPayload> {
    // names are kept encoded in two parts, each entry prefixed by its length
    private val strings: Array<String> = ArrayList<String>(5).also {
        unpack("", 11, 50, it)
        // This call appends to the same list, so its entries take the indices after the first
        // call's entries.
        unpack("", 7, 40, it)
    }.toTypedArray()

    /**
     * Declares one element: strings[0] is the serial name and strings[1] the element name, and
     * true marks the element optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).apply {
        addElement(strings[1], true)
    }

    override fun serialize(encoder: Encoder, obj: BooleanPayload) {
        val output = encoder.beginStructure(descriptor)
        BooleanPayload.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): BooleanPayload {
        val serialDesc = descriptor
        var bitMask0 = 0
        var local0 = false
        val input = decoder.beginStructure(serialDesc)
        // Sequential decoding delivers the elements in order with none skipped, so the mask is set
        // to all ones in one step.
        if (input.decodeSequentially()) {
            local0 = input.decodeBooleanElement(serialDesc, 0)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@while (true) {
                val index = input.decodeElementIndex(serialDesc)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    // Bit 0 of the mask records that element 0 was read. If it never arrives, the
                    // mask stays 0 and local0 stays false.
                    0 -> {
                        local0 = input.decodeBooleanElement(serialDesc, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(serialDesc)
        // The mask goes to the constructor together with the decoded value.
        return BooleanPayload(bitMask0,local0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(BooleanSerializer)
    }

    /**
     * Splits packed into entries. The first entry is firstLength chars long, and each later entry
     * is preceded by one char whose code is its length. With firstLength 11, chars 0 to 10 form
     * entry one, char 11 gives the next length n, and the next entry spans chars 12 to 11+n.
     */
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
        // Only one-char entries get this extra XOR with 0x2e.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2e).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key XOR a mask picked by index mod 7, so index 7 reuses the index 0
     * mask. With key 50, the first char is XORed with 50 xor 96 = 82.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 96
                1 -> 88
                2 -> 60
                3 -> 66
                4 -> 85
                5 -> 108
                else -> 46
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
