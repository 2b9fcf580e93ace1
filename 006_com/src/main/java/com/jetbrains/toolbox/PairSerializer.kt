/*
 * Converts StringPair to and from a two-element structure of strings, taking the serial name and
 * both element names from a private table that is decoded when the object initializes. deserialize
 * records each element it reads as a bit in a mask and passes that mask, with both values, to the
 * StringPair constructor. serialize leaves the element writing to StringPair.write, called between
 * beginStructure and endStructure. Whether ConfigBase.getStringTable() returns a value changes how
 * element-wise decoding walks the input.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object PairSerializer : GeneratedSerializer<StringPair> {
    // Encoded string table: two blocks of entries, each entry after the first prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(6)
        var index = 0
        // Entries go into one array in order, so the second block continues at the index where the
        // first block stopped. The size of 6 must equal the number of entries in both blocks
        // combined.
        for ((block, firstLength, key) in listOf(Triple("", 7, 27), Triple("", 7, 31))) {
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, unmask(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length)
                    break
                // With firstLength 7, the first entry is chars 0 to 6. Char 7 gives the next
                // length L through its code, and the next entry spans offsets 8 to 8+L.
                length = block[offset].code
                offset++
            }
        }
        table as Array<String>
    }

    /**
     * Elements get indices 0 and 1 in the order they are added, and deserialize and
     * StringPair.write must use the same indices. Both elements are marked non-optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2).apply {
        addElement(strings[4], false)
        addElement(strings[0], false)
    }

    override fun deserialize(decoder: Decoder): StringPair {
        var bitMask0 = 0
        var first: String? = null
        var second: String? = null

        val inputStringTable = ConfigBase.getStringTable() != null

        decoder.beginStructure(descriptor).run {
            val sequential = decodeSequentially()
            if (sequential) {
                first = decodeStringElement(descriptor, 0)
                second = decodeStringElement(descriptor, 1)
                // Setting all bits marks both elements as read, because a sequential decoder
                // supplies every element in order.
                bitMask0 = 0x7FFFFFFF
            }
            // With the table present, element-wise decoding also follows a sequential pass
            if (!sequential || inputStringTable) {
                loop@ while (true) {
                    when (val elementIndex = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            first = decodeStringElement(descriptor, 0)
                            bitMask0 = bitMask0 or 0x1
                            // Without the table, element 0 only sets bit 0 and then asks for the
                            // next index. With the table, control falls through and reads element
                            // 1 at once, without calling decodeElementIndex again.
                            if (!inputStringTable)
                                continue@loop
                        }
                        1 -> {}
                        else -> throw UnknownFieldException(elementIndex)
                    }
                    second = decodeStringElement(descriptor, 1)
                    bitMask0 = bitMask0 or 0x2

                    // With the table, decodeElementIndex is called exactly once. DECODE_DONE,
                    // index 0 or index 1 each end the loop after at most one read of each element.
                    if (inputStringTable)
                        break@loop
                }
            }
            endStructure(descriptor)
        }
        return StringPair(bitMask0, first, second, null)
    }

    override fun serialize(encoder: Encoder, value: StringPair) {
        val d1: SerialDescriptor = this.descriptor
        val out = encoder.beginStructure(d1)
        StringPair.write(value, out, d1)
        out.endStructure(d1)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer())

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a one-char entry is changed here, by XOR with 0x4d. Longer entries pass through
            // unchanged.
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with the key XORed with a position value that repeats every 7
            // chars. With key 27, positions 0 and 7 both use 27 xor 123 = 96.
            val mask = when (i % 7) {
                0 -> 123
                1 -> 86
                2 -> 73
                3 -> 50
                4 -> 20
                5 -> 94
                else -> 77
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
