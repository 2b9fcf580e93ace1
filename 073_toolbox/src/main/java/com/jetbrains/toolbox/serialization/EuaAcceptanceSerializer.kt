/*
 * Encodes and decodes EuaAcceptance as a structure with one optional, nullable string element. The
 * descriptor is built at initialization from names in a private string table, so strings must be
 * filled before the init block runs. serialize brackets EuaAcceptance.write$Self with
 * beginStructure and endStructure. deserialize gathers the value and a bitmask and passes both to
 * the marker constructor, which applies the value only if bit 1 is set.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializer of class EuaAcceptance.
 * It shouldn't be accessed directly!
 *
 */
object EuaAcceptanceSerializer : GeneratedSerializer<EuaAcceptance> {

    private val strings: Array<String> = loadStrings()

    override val descriptor: SerialDescriptor

    init {
        // Entry 2 names the structure and entry 0 its only element. Marking the element optional
        // lets input leave the field out.
        val serialName = strings[2]
        descriptor = PluginGeneratedSerialDescriptor(serialName, this, 1).apply {
            addElement(strings[0], isOptional = true)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: EuaAcceptance) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        EuaAcceptance.`write$Self`(
            value,
            output,
            serialDesc
        )
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): EuaAcceptance {
        val serialDesc = descriptor
        var bitMask0 = 0

        var local0: String? = null

        val input = decoder.beginStructure(serialDesc)
        var done = false
        // Sequential decoding always supplies the element, so all mask bits are set.
        if (input.decodeSequentially()) {
            local0 = input.decodeNullableSerializableElement(
                serialDesc,
                0,
                StringSerializer
            )
            bitMask0 = Int.MAX_VALUE
            done = true
        }
        while (!done) {
            val index = input.decodeElementIndex(serialDesc)
            when (index) {
                CompositeDecoder.DECODE_DONE -> done = true
                0 -> {
                    // Passing the previous local0 as the old value lets the decoder merge into it
                    // if the element repeats. The bit is set even when the decoded value is null.
                    local0 = input.decodeNullableSerializableElement(
                        serialDesc,
                        0,
                        StringSerializer,
                        local0
                    )
                    bitMask0 = bitMask0 or 1
                }
                else -> throw UnknownFieldException(index)
            }
        }
        input.endStructure(serialDesc)
        // If the element never appeared, the mask stays 0 and the constructor leaves the version
        // null.
        return EuaAcceptance(bitMask0, local0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer.nullable
        )
    }

    // Decodes the string table from its encoded blobs, segment by segment.
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        // Five slots, filled by two key runs in sequence, the second continuing at the index the
        // first returns.
        val table = arrayOfNulls<String>(5)
        val next = readSegments(table, 0, "", 20, 30)
        readSegments(table, next, "", 5, 47)
        return table as Array<String>
    }

    /**
     * Reads length-prefixed segments. With firstLength 20, chars 0 to 19 form the first entry,
     * char 20's code gives the next length, and reading resumes at offset 21.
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

    private fun mask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // The extra XOR with 0x25 applies only to one-char segments.
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // For key 30 at index 3, the salt is 60, so that char is XORed with 30 xor 60 = 34.
        // Interning lets equal entries share one instance.
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 40
                1 -> 103
                2 -> 38
                3 -> 60
                4 -> 35
                5 -> 79
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
