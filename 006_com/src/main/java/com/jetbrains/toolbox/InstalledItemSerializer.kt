/*
 * A hand-written kotlinx serializer for StringEntry that describes a structure with a single
 * string element. Deserialization supports both sequential and index-driven decoders and records
 * which fields it saw in a bitmask, which is passed to the StringEntry constructor. Serialization
 * delegates to StringEntry.writeSelf inside a begin/end structure pair. The descriptor's names
 * come from a private table decoded when the object is initialised.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object InstalledItemSerializer : GeneratedSerializer<StringEntry> {
    /**
     * strings must be declared above descriptor, because property initialisers run in order and
     * descriptor reads strings[3] and strings[4].
     */
    private val strings: Array<String> = decodeTable(5, "", 7, 126, "", 24, 102)

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
            // Element 0 is added as non-optional.
            addElement(strings[4], false)
        }

    /**
     * Holds one child serializer, so its index matches element 0 of the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): StringEntry {
        val codedDecoder = decoder.beginStructure(descriptor)
        var base: String? = null
        var bitSequence = 0
        if (codedDecoder.decodeSequentially()) {
            // sequentially read code
            base = codedDecoder.decodeStringElement(descriptor, 0)
            // Sequential decoding reads every element in order, so all bits are set to mark every
            // field as present.
            bitSequence = 0x7FFFFFFF
        } else {
            loop@ while (true) {
                when (val index = codedDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        base = codedDecoder.decodeStringElement(descriptor, 0)
                        // Bit 0 records that element 0 was read; any other index throws
                        // UnknownFieldException.
                        bitSequence = bitSequence or 1
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        codedDecoder.endStructure(descriptor)
        // If element 0 never appears, base stays null and the mask stays 0, and StringEntry
        // receives both exactly as they are.
        return StringEntry(bitSequence, base, null)
    }

    override fun serialize(encoder: Encoder, obj: StringEntry) {
        val codedEncoder = encoder.beginStructure(descriptor)
        StringEntry.writeSelf(obj, codedEncoder, descriptor)
        codedEncoder.endStructure(descriptor)
    }

    // Rebuilds an encoded string table from two blocks of length-prefixed entries.
    private fun decodeTable(
        count: Int,
        firstBlock: String,
        firstLength: Int,
        firstKey: Int,
        secondBlock: String,
        secondLength: Int,
        secondKey: Int
    ): Array<String> {
        val table = arrayOfNulls<String>(count)
        var index = 0
        var block = firstBlock
        var length = firstLength
        var key = firstKey
        var inSecondBlock = false
        var position = 0
        while (true) {
            // Uses the same two-block, length-prefixed layout as the file-level decodeTable in
            // InstalledItem.kt, but always decodes with decodeString.
            table[index++] = decodeString(key, block.substring(position, position + length))
            position += length
            if (position < block.length) {
                length = block[position].code
                position++
            } else if (!inSecondBlock) {
                inSecondBlock = true
                block = secondBlock
                length = secondLength
                key = secondKey
                position = 0
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeString(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 58
                1 -> 1
                2 -> 98
                3 -> 70
                4 -> 95
                5 -> 39
                else -> 103
            }
            // For example, key 126 at i=0 gives 126 xor 58 = 68.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
