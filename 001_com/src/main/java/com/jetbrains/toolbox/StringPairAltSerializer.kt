/*
 * Converts an InstallApplicationRequest to and from a two-element structure whose elements are
 * both strings, named deviceId and toolId in deserialize. The names come from a table that
 * decodeStrings builds when the object initializes. descriptor registers them in order, and that
 * order fixes which index deserialize maps to which field. Each element read sets its own bit in a
 * mask that is passed to the constructor.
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

object StringPairAltSerializer : GeneratedSerializer<InstallApplicationRequest> {
    /**
     * Has to be initialized before descriptor, which reads entries 5, 1 and 3 of it.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor = run {
        val h = PluginGeneratedSerialDescriptor(strings[5], this, 2)
        // Registration order sets the indices: this name becomes element 0 and the next one
        // becomes element 1.
        h.addElement(strings[1], false)
        h.addElement(strings[3], false)
        return@run h
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: InstallApplicationRequest) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // The request's write emits both strings, and beginStructure must come before it and
        // endStructure after it.
        InstallApplicationRequest.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): InstallApplicationRequest {
        val descriptor = descriptor
        var deviceId: String? = null
        var toolId: String? = null
        // Bit 1 marks deviceId and bit 2 marks toolId.
        var idx = 0
        val compositeDecoder = decoder.beginStructure(descriptor)
        if (compositeDecoder.decodeSequentially()) {
            deviceId = compositeDecoder.decodeStringElement(descriptor, 0)
            toolId = compositeDecoder.decodeStringElement(descriptor, 1)
            // Int.MAX_VALUE has all bits set, which records both elements as present.
            idx = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        deviceId = compositeDecoder.decodeStringElement(descriptor, 0)
                        idx = idx or 1
                    }
                    1 -> {
                        toolId = compositeDecoder.decodeStringElement(descriptor, 1)
                        // Example: input with only toolId ends with mask 2 and a null deviceId.
                        idx = idx or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        return InstallApplicationRequest(idx, deviceId, toolId, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // One StringSerializer is given per element, in descriptor order.
        return arrayOf(StringSerializer, StringSerializer)
    }

    private fun toXorChars(str: String): CharArray {
        val result = str.toCharArray()
        if (result.size < 2) {
            // Applies to one-char strings only, XORing their char with 94.
            result[0] = (result[0].code xor 94).toChar()
        }
        return result
    }

    // XORs every char with the key and a value chosen by its position.
    private fun transformChars(key: Int, chars: CharArray): String {
        // Example with key 72: offset 10 is slot 10 % 7 = 3, so its char is XORed with 72 xor 75 =
        // 3.
        for (offset in chars.indices) {
            val c: Char = (chars[offset].code xor (key xor
                    when (offset % 7) {
                        0 -> 47
                        4 -> 70
                        5 -> 100
                        6 -> 94
                        1 -> 3
                        2 -> 90
                        3 -> 75
                        else -> -1
                    })).toChar()
            chars[offset] = c
        }
        return String(chars).intern()
    }

    // Decodes the string table from two length-prefixed segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val input = arrayOfNulls<String>(6)
        var idx = 0
        var marker = ""
        var off = "".length
        var inc = 7
        var pos = -1
        outerLabel@ while (true) {
            var key = 72
            // The pre-increment skips the length char, or moves from -1 to 0 for a segment's first
            // entry, so the part is the next inc chars.
            var part = marker.substring(++pos, pos + inc)
            var offset = -1
            while (true) {
                val decoded = transformChars(key, toXorChars(part))
                when (offset) {
                    0 -> {
                        input[idx++] = decoded
                        pos += inc
                        if (pos >= off) {
                            return input as Array<String>
                        }
                        inc = marker[pos].code
                    }
                    else -> {
                        input[idx++] = decoded
                        pos += inc
                        if (pos < off) {
                            inc = marker[pos].code
                            // More entries remain in the first segment, so the outer loop restarts
                            // with key 72.
                            continue@outerLabel
                        }
                        marker = ""
                        off = "".length
                        inc = 7
                        pos = -1
                    }
                }
                // Every entry of the second segment uses key 25.
                key = 25
                part = marker.substring(++pos, pos + inc)
                offset = 0
            }
        }
    }
}
