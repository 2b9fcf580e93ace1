/*
 * Converts AcceptUntrustedCertificateRequest to and from a structured encoder format with two
 * elements: a string at index 0 and a boolean at index 1. Writing opens a structure and hands it
 * to the class's own write function. Reading collects each element into locals, records which ones
 * arrived in a bit mask, and passes both to the constructor. The descriptor's serial names are not
 * literals; decodeStrings rebuilds them while the object initializes, and it must finish before
 * the descriptor is built.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.UnknownFieldException

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object EntrySerializer : GeneratedSerializer<AcceptUntrustedCertificateRequest> {
    override fun serialize(encoder: Encoder, value: AcceptUntrustedCertificateRequest) {
        val out = encoder.beginStructure(descriptor)
        AcceptUntrustedCertificateRequest.write(value, out, this.descriptor)
        out.endStructure(descriptor)
    }


    override fun deserialize(decoder: Decoder): AcceptUntrustedCertificateRequest {
        // Bit n is set when element n was read, so reading both elements in the loop leaves 0b11 =
        // 3.
        var bitMask0: Int = 0
        val dec = decoder.beginStructure(descriptor)
        // Allocate local vars
        var local0: String? = null
        var local1: Boolean = false
        // When the format guarantees declaration order, both elements are read directly and the
        // mask becomes Int.MAX_VALUE, which marks every field as present.
        if (dec.decodeSequentially()) {
            local0 = dec.decodeStringElement(descriptor, 0)
            local1 = dec.decodeBooleanElement(descriptor, 1)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Otherwise elements may arrive in any order or be absent, and any index outside
                // 0..1 raises UnknownFieldException.
                when (val i: Int = dec.decodeElementIndex(descriptor)) {
                    // -1: all elements have been read
                    -1 -> break@loop
                    0 -> {
                        local0 = dec.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 0b1
                    }
                    1 -> {
                        local1 = dec.decodeBooleanElement(descriptor, 1)
                        bitMask0 = bitMask0 or 0b10
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        dec.endStructure(descriptor)
        // An element that never arrived keeps null or false here, and its mask bit stays clear.
        return AcceptUntrustedCertificateRequest(bitMask0, local0, local1, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, BooleanSerializer)

    /**
     * This is declared before descriptor because object properties initialize top to bottom; in
     * the reverse order, strings would still be null when the descriptor reads it.
     */
    private val strings: Array<String> = decodeStrings()
    /**
     * Slot 0 names the serialized type and slots 1 and 2 name the two elements, both marked
     * required by the false flag.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
        addElement(strings[1], false)
        addElement(strings[2], false)
    }

    /**
     * Decrypts the serial names used by the descriptor.
     */
    private fun decodeStrings(): Array<String> {
        // Two blocks fill one array: the first starts at slot 0 and returns the next free slot,
        // where the second block continues.
        val strings = arrayOfNulls<String>(6)
        val count = decodeBlock("", '\u001a', 90, strings, 0)
        decodeBlock("", '\u0005', 122, strings, count)
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    /**
     * pos starts at -1 so the pos++ at the top of each pass skips the length character before
     * every chunk except the first. Example: with firstLength 3 and a 6-character data whose
     * fourth character has code 2, chunks 0..3 and 4..6 are decoded, pos reaches 6, and index
     * advances by two.
     */
    private fun decodeBlock(data: String, firstLength: Char, seed: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength.code
        var pos = -1
        while (true) {
            pos++
            out[index++] = decodeString(seed, decodeChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return index
            }
            // each following chunk is prefixed by its length
            length = data[pos].code
        }
    }

    private fun decodeChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-character chunk gets this extra XOR with a fixed value, before decodeString
        // applies its own key.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The key repeats every seven characters, so index 7 uses the same key as index 0, and
            // each char is replaced in place.
            chars[i] = (chars[i].code xor (seed xor when (i % 7) {
                0 -> 116
                1 -> 39
                2 -> 1
                3 -> 8
                4 -> 104
                5 -> 10
                else -> 127
            })).toChar()
        }
        // intern returns the shared pooled instance for equal text.
        return String(chars).intern()
    }
}
