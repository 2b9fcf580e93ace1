/*
 * Converts ActivateApplicationRequest to and from a structure of three elements: two strings and a
 * nullable JsonObject at index 2. Serialization delegates to the class's write function inside an
 * opened structure. Deserialization gathers elements either in fixed order or by index, keeps a
 * bit mask of those seen, and passes the mask and values to the constructor. The serial names used
 * by the descriptor come from decodeStrings, which runs during object initialization before the
 * descriptor is created.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.UnknownFieldException
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object JsonEntrySerializer : GeneratedSerializer<ActivateApplicationRequest> {
    override fun serialize(encoder: Encoder, value: ActivateApplicationRequest) {
        val out = encoder.beginStructure(descriptor)
        ActivateApplicationRequest.write(value, out, this.descriptor)
        out.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ActivateApplicationRequest {
        // Each element read sets its own bit. For example, receiving only elements 0 and 2 gives
        // 0b101 = 5, which leaves bit 1 clear.
        var bitMask0: Int = 0
        val dec = decoder.beginStructure(descriptor)
        // Allocate local vars
        var local0: String? = null
        var local1: String? = null
        var local2: JsonObject? = null

        // In sequential mode all three elements are read in declaration order, and Int.MAX_VALUE
        // marks them all present.
        if (dec.decodeSequentially()) {
            local0 = dec.decodeStringElement(descriptor, 0)
            local1 = dec.decodeStringElement(descriptor, 1)
            // The third element may be null, so it goes through the nullable decoding path with
            // JsonObjectSerializer.
            local2 = dec.decodeNullableSerializableElement(descriptor, 2, JsonObjectSerializer)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // -1 ends the loop, 0..2 select an element, and anything else is rejected with
                // UnknownFieldException.
                when (val i: Int = dec.decodeElementIndex(descriptor)) {
                    // -1: all elements have been read
                    -1 -> break@loop
                    0 -> {
                        local0 = dec.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 0b1
                    }
                    1 -> {
                        local1 = dec.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 0b10
                    }
                    2 -> {
                        // The value already held is passed as the previous value, which matters if
                        // the same index appears more than once.
                        local2 = dec.decodeNullableSerializableElement(descriptor, 2, JsonObjectSerializer, local2)
                        bitMask0 = bitMask0 or 0b100
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        dec.endStructure(descriptor)
        // The mask travels with the values so the constructor can tell a missing element from one
        // decoded as null.
        return ActivateApplicationRequest(bitMask0, local0, local1, local2, null)
    }

    /**
     * The order must match the element indices, and the third entry is wrapped as nullable to
     * mirror the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer.nullable)

    /**
     * This must be initialized before descriptor, which reads slots from it during its own
     * initialization.
     */
    private val strings: Array<String> = decodeStrings()
    /**
     * Slot 0 gives the type's serial name, and slots 5, 1 and 2 name elements 0, 1 and 2 in that
     * order. Only the last element is optional, as its true flag shows.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 3).apply {
        addElement(strings[5], false)
        addElement(strings[1], false)
        addElement(strings[2], true)
    }

    /**
     * Decrypts the serial names used by the descriptor.
     */
    private fun decodeStrings(): Array<String> {
        // Seven slots are shared by two blocks, and the second block starts where the count
        // returned by the first left off.
        val strings = arrayOfNulls<String>(7)
        val count = decodeBlock("", '\u0013', 16, strings, 0)
        decodeBlock("", '\u0007', 21, strings, count)
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    /**
     * Each chunk after the first is preceded by one character whose code is its length. The
     * function returns the index after the last slot written, or stops once pos passes the end of
     * data.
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
        // A single-character chunk is XORed once here with a fixed value and again in
        // decodeString.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    private fun decodeString(seed: Int, array: CharArray): String {
        // chars aliases array, so decoding overwrites the caller's array rather than a copy.
        val chars = array
        for (i in array.indices) {
            // The table index wraps every seven characters, so characters 0, 7 and 14 share one
            // key.
            val key = seed xor when (i % 7) {
                0 -> 116
                1 -> 38
                2 -> 92
                3 -> 123
                4 -> 120
                5 -> 98
                else -> 112
            }
            chars[i] = (chars[i].code xor key).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(chars).intern()
    }
}
