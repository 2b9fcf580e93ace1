/*
 * Encodes and decodes Credentials as a structure of two required string elements. The descriptor
 * is built once, at initialization, from names in a private string table, so strings is declared
 * above the init block to be filled first. serialize wraps Credentials.write in beginStructure and
 * endStructure. deserialize collects both values and a bitmask of the elements seen, then passes
 * them to a Credentials constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object EntrySerializer : GeneratedSerializer<Credentials> {

    private val strings: Array<String> = loadStrings()

    override val descriptor: SerialDescriptor

    init {
        // Table entries 5, 3 and 1 give the serial name and the names of elements 0 and 1. The
        // order of addElement fixes the indices that deserialize uses.
        val serialName = strings[5]
        descriptor = PluginGeneratedSerialDescriptor(serialName, this, 2).apply {
            addElement(strings[3], isOptional = false)
            addElement(strings[1], isOptional = false)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: Credentials) {
        val serialDesc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        Credentials.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): Credentials {
        val serialDesc = descriptor
        var bitMask0 = 0

        var local0: String? = null
        var local1: String? = null

        val input: CompositeDecoder = decoder.beginStructure(serialDesc)
        var done = false
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(serialDesc, 0)
            local1 = input.decodeStringElement(serialDesc, 1)
            // Sequential mode always supplies both elements, so every bit is set.
            bitMask0 = Int.MAX_VALUE
            done = true
        }
        while (!done) {
            val index = input.decodeElementIndex(serialDesc)
            // Bit 1 marks element 0 and bit 2 marks element 1. Reading only element 1 leaves a
            // mask of 2. Any other index throws UnknownFieldException.
            when (index) {
                CompositeDecoder.DECODE_DONE -> done = true
                0 -> {
                    local0 = input.decodeStringElement(serialDesc, 0)
                    bitMask0 = bitMask0 or 1
                }
                1 -> {
                    local1 = input.decodeStringElement(serialDesc, 1)
                    bitMask0 = bitMask0 or 2
                }
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(serialDesc)
        // The trailing null fills the marker parameter. Which fields were seen is conveyed only by
        // the mask.
        return Credentials(bitMask0, local0, local1, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer
        )
    }

    // Decodes the string table from its encoded blobs, segment by segment.
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        // The first call fills from slot 0 and returns the next free slot, and the second call
        // continues there with its own key.
        val table = arrayOfNulls<String>(6)
        val next = readSegments(table, 0, "", 5, 10)
        readSegments(table, next, "", 7, 84)
        return table as Array<String>
    }

    /**
     * Walks the blob as length-prefixed segments. With firstLength 5, chars 0 to 4 form one entry,
     * the code of char 5 gives the next length, and reading resumes at offset 6. It returns the
     * slot after the last entry written.
     */
    private fun readSegments(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[count++] = decode(key, mask(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) {
                return count
            }
            length = blob[offset].code
            offset++
        }
    }

    /**
     * Only one-char segments get this extra XOR.
     */
    private fun mask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    /**
     * The salt cycles every seven positions. At index 8, 8 % 7 is 1, so salt 51 with key 10 gives
     * 10 xor 51 = 57. Interning lets equal entries share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 117
                1 -> 51
                2 -> 16
                3 -> 110
                4 -> 6
                5 -> 98
                else -> 82
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
