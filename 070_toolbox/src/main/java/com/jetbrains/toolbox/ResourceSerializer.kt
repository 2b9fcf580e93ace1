/*
 * Converts ActivateApplication to and from a three-element structure: two required strings and a
 * JsonObject that may be null or absent. Element names come from a string table unpacked at
 * initialization. Writing is handed to ActivateApplication.write. Reading fills locals and a bit
 * mask, in fixed order or by index, and then calls the constructor.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object ResourceSerializer : GeneratedSerializer<ActivateApplication> {
    // String table unpacked from two encoded segments of length-prefixed entries
    private val strings: Array<String> = unpackStrings()

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 3).apply {
        addElement(strings[4], false)
        addElement(strings[3], false)
        // Unlike the first two elements, element 2 is added with the optional flag set, matching
        // the nullable JsonObject serializer in childSerializers.
        addElement(strings[0], true)
    }

    override fun serialize(encoder: Encoder, value: ActivateApplication) {
        val output = encoder.beginStructure(descriptor)
        ActivateApplication.write(value, output, descriptor)
        output.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder): ActivateApplication {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: JsonObject? = null
        val readMode = decoder.beginStructure(descriptor)
        if (readMode.decodeSequentially()) {
            local0 = readMode.decodeStringElement(descriptor, 0)
            local1 = readMode.decodeStringElement(descriptor, 1)
            // The nullable variant accepts an explicit null in the input, so local2 can end up
            // null even when bit 4 is set.
            local2 = readMode.decodeNullableSerializableElement(descriptor, 2,
					JsonObjectSerializer)
            bitMask0 = 0x7fffffff
        } else {
            // Repeats until DECODE_DONE; any index other than 0, 1 or 2 throws
            // UnknownFieldException.
            loop@ while (true) {
                when (val index = readMode.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        break@loop
                    }
                    0 -> {
                        local0 = readMode.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = readMode.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        // The value from an earlier occurrence of element 2, or null, is passed in
                        // as the previous value.
                        local2 = readMode.decodeNullableSerializableElement(descriptor, 2,
						JsonObjectSerializer, local2)
                        bitMask0 = bitMask0 or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        readMode.endStructure(descriptor)
        // Example: input with elements 0 and 1 but no element 2 gives bitMask0 = 1 or 2 = 3 and
        // local2 = null.
        return ActivateApplication(bitMask0, local0, local1, local2, null)
    }
    /**
     * The order must match the descriptor indices: index 2 uses the nullable JsonObject
     * serializer, the same one deserialize calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            StringSerializer,
            StringSerializer,
        JsonObjectSerializer.nullable)
    private fun unpackStrings(): Array<String> {
        val result = arrayOfNulls<String>(7)
        // The first segment fills slots from 0 and returns the next free index. The second segment
        // writes from there, so together the two must not exceed seven entries.
        val count = unpackSegment(result, 0, "", 4, 102)
        unpackSegment(result, count, "", 7, 111)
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
            if (offset >= packed.length) return count
            // The code of the character at offset is the next entry's length, and offset then
            // moves past that prefix character.
            length = packed[offset].code
            offset++
        }
    }
    private fun decodeChars(format: String): CharArray {
        val chars = format.toCharArray()
        // A one-character entry gets an extra XOR before decodeString; longer entries are left as
        // they are.
        if(chars.size < 2) chars[0] = chars[0].code.xor(104).toChar()
        return chars
    }
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val xor = when(i%7) {
                0 -> 34
                1 -> 123
                2 -> 64
                3 -> 106
                4 -> 53
                5 -> 55
                else -> 104
            }
            // Each character is XORed with the table entry for i % 7, itself XORed with key, so
            // the cycle restarts every seven characters.
            chars[i] = chars[i].code.xor(xor.xor(key)).toChar()
        }
        return String(chars).intern()
    }
}
