/*
 * Serializes OpenUserVmOptionsFileRequest as a structure of two required string elements, whose
 * names come from a string table filled when the object is first initialized. Encoding hands the
 * open structure to OpenUserVmOptionsFileRequest.write. Decoding reads the elements either in one
 * sequential pass or by index, records which were seen in a bitmask, and passes that mask to the
 * constructor. The table is declared before descriptor, so it is filled before descriptor is
 * built.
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
object OptionalTextPairSerializer : GeneratedSerializer<OpenUserVmOptionsFileRequest> {
    // String table, decoded from two encoded chunks when the object is initialized
    private val strings: Array<String> = Array(6) { "" }.also { table ->
        var index = 0
        // The table is filled from two parts in turn, and each part is split into chunks. The
        // first chunk's length comes from the starting value of chunk, and each later chunk's
        // length comes from the character just before it.
        var data = ""
        var length = data.length
        var chunk = 5
        // Starts at -1 so the increment at the top of the loop gives 0 for the first chunk; later
        // the same increment steps past each length character.
        var offset = -1
        var key = 103
        var lastPart = false
        while (true) {
            offset++
            table[index++] = decode(key, toChars(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                // The code of the character after a chunk is the next chunk's length; for example,
                // a code of 4 makes the next substring four characters long.
                chunk = data[offset].code
                continue
            }
            // lastPart is set once the second part has been walked, so running out of data a
            // second time ends the loop.
            if (lastPart) break
            // Switches to the second part, which has its own first-chunk length and key; table
            // indices continue from where the first part stopped.
            data = ""
            length = data.length
            chunk = 21
            offset = -1
            key = 118
            lastPart = true
        }
    }

    /**
     * Entry 4 is the serial name, and entries 1 and 2 name elements 0 and 1; both elements are
     * marked required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).apply {
        addElement(strings[1], false)
        addElement(strings[2], false)
    }

    /**
     * OpenUserVmOptionsFileRequest.write emits the fields into the open composite encoder, and
     * endStructure then closes it.
     */
    override fun serialize(encoder: Encoder, value: OpenUserVmOptionsFileRequest) {
        val output = encoder.beginStructure(descriptor)
        OpenUserVmOptionsFileRequest.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * seen1 gets one bit per decoded element: bit 0 for index 0 and bit 1 for index 1.
     */
    override fun deserialize(decoder: Decoder): OpenUserVmOptionsFileRequest {
        var seen1 = 0
        var fileName: String? = null
        val descriptors = ConfigReader.getDescriptors()
        var defaultText: String? = null
        val input = decoder.beginStructure(descriptor)
        run {
            // Sequential mode reads both elements in order and sets every bit of seen1. Decoding
            // stops here only when descriptors is null; otherwise it continues into the indexed
            // loop.
            if (input.decodeSequentially()) {
                fileName = input.decodeStringElement(descriptor, 0)
                defaultText = input.decodeStringElement(descriptor, 1)
                seen1 = Int.MAX_VALUE
                if (descriptors == null) return@run
            }
            while (true) {
                // Index 0 reads fileName and, when descriptors is non-null, falls through to read
                // element 1 as well. Index 1 goes straight to that shared read below the when, and
                // any other index throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        fileName = input.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 0b1
                        if (descriptors == null) continue
                    }

                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                defaultText = input.decodeStringElement(descriptor, 1)
                seen1 = seen1 or 0b10
                // With descriptors non-null, the loop ends after element 1 is read; otherwise it
                // keeps asking for indices until DECODE_DONE.
                if (descriptors != null) break
            }
        }
        input.endStructure(descriptor)
        // Elements that were never decoded stay null, and their bits in seen1 stay clear.
        return OpenUserVmOptionsFileRequest(seen1, fileName, defaultText, null)
    }

    /**
     * The order matches element indices 0 and 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer)

    /**
     * Only a one-character chunk gets an extra XOR with 0x75 here; longer chunks are returned
     * unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x75).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with the part key combined with a mask chosen by its position modulo
     * 7, so positions 2 and 9 share mask 93. Interning makes equal results share one String
     * instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 52
                1 -> 78
                2 -> 93
                3 -> 62
                4 -> 92
                5 -> 85
                else -> 117
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
