/*
 * Converts AcceptUntrustedCertificate to and from a two-element structure of a string and a
 * boolean. The serial name and element names are drawn from a string table unpacked at
 * initialization. Writing is handed to AcceptUntrustedCertificate.write between beginStructure and
 * endStructure. Reading fills locals and a bit mask before calling the constructor.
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
import c.b.d.StringSerializer

object OptionSerializer : GeneratedSerializer<AcceptUntrustedCertificate> {
    // String table unpacked from two encoded segments of length-prefixed entries
    private val strings: Array<String> = unpackStrings()

    /**
     * Table entry 1 is the serial name, and entries 3 and 5 become elements 0 and 1 in that order.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2).apply {
        addElement(strings[3], false)
        addElement(strings[5], false)
    }

    override fun serialize(encoder: Encoder, value: AcceptUntrustedCertificate) {
        val output = encoder.beginStructure(descriptor)
        AcceptUntrustedCertificate.write(value, output, descriptor)
        output.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder): AcceptUntrustedCertificate {
        var bitMask0 = 0
        var local0: String? = null
        // This starts as false rather than null, so a boolean missing from the input reaches the
        // constructor as false, with bit 2 clear in the mask.
        var local1 = false
        val readMode = decoder.beginStructure(descriptor)
        if (readMode.decodeSequentially()) {
            local0 = readMode.decodeStringElement(descriptor, 0)
            local1 = readMode.decodeBooleanElement(descriptor, 1)
            // Both elements were read in order, so the mask gets every bit rather than just 1 or
            // 2.
            bitMask0 = 0x7fffffff
        } else {
            loop@ while (true) {
                // An index other than 0, 1 or DECODE_DONE throws UnknownFieldException; a repeated
                // index overwrites the earlier value.
                when (val index = readMode.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        break@loop
                    }
                    0 -> {
                        local0 = readMode.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = readMode.decodeBooleanElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        readMode.endStructure(descriptor)
        // Example: input holding only the string sets bitMask0 to 1 and leaves local1 false.
        return AcceptUntrustedCertificate(bitMask0, local0, local1, null)
    }
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            StringSerializer,
            BooleanSerializer)
    private fun unpackStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        // Six slots are filled: the first segment starts at slot 0, and the second starts at
        // whatever count the first returned.
        val count = unpackSegment(result, 0, "", 5, 93)
        unpackSegment(result, count, "", 7, 101)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }
    private fun unpackSegment(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            target[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + length)))
            offset += length
            // Each entry after the first is prefixed by one character whose code gives that
            // entry's length; reaching the end of packed ends the segment.
            if (offset >= packed.length) return count
            length = packed[offset].code
            offset++
        }
    }
    private fun decodeChars(format: String): CharArray {
        val chars = format.toCharArray()
        // Only a one-character entry gets this extra XOR; longer entries pass through unchanged.
        if(chars.size < 2) chars[0] = chars[0].code.xor(67).toChar()
        return chars
    }
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val xor = when(i%7) {
                0 -> 98
                1 -> 43
                2 -> 75
                3 -> 30
                4 -> 46
                5 -> 22
                else -> 67
            }
            chars[i] = chars[i].code.xor(xor.xor(key)).toChar()
        }
        // Interning lets equal decoded strings share one instance from the JVM string pool.
        return String(chars).intern()
    }
}
