/*
 * Encodes and decodes Link as a structure of two string elements. serialize opens a structure,
 * delegates the field writes to Link.writeSelf and closes the structure. deserialize reads the
 * elements either in fixed order, when the decoder supports sequential decoding, or by requesting
 * element indices until -1. While doing so it records each index it read as a bit in a mask. The
 * mask, the two strings and a trailing null are passed to a Link constructor. The descriptor's
 * names come from a six-slot table filled at object initialization through unpack, flipSingle and
 * decrypt.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object PairSerializer : GeneratedSerializer<Link> {
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = arrayOfNulls<String>(6).also { table ->
        val count = unpack(table, 0, "", 7, 98)
        unpack(table, count, "", 7, 116)
    } as Array<String>

    override fun serialize(encoder: Encoder, value: Link) {
        // beginStructure and endStructure bracket writeSelf, and the same descriptor is passed to
        // all three calls.
        val compositeOutput: CompositeEncoder = encoder.beginStructure(descriptor)
        Link.writeSelf(value,compositeOutput,descriptor)
        compositeOutput.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder): Link {
        var first: String? = null
        var second: String? = null
        var seen = 0
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Sequential mode reads both elements in index order and sets seen to Integer.MAX_VALUE,
        // which marks every bit as read.
        if (compositeDecoder.decodeSequentially()) {
            first = compositeDecoder.decodeStringElement(descriptor, 0)
            second = compositeDecoder.decodeStringElement(descriptor, 1)
            seen = Integer.MAX_VALUE
        } else {
            // Otherwise elements can arrive in any order or be absent. Each one read ORs in its
            // bit, so if only element 1 arrives, seen ends as 2.
            loop@ while (true) {
                // The decoder returns -1 when no elements remain, which ends the loop.
                val index: Int = compositeDecoder.decodeElementIndex(descriptor)
                // Any index other than -1, 0 or 1 raises UnknownFieldException.
                when (index) {
                    (-1)->break@loop
                    0->{
                        first = compositeDecoder.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1->{
                        second = compositeDecoder.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else->throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed on both decoding paths before the Link is built.
        compositeDecoder.endStructure(descriptor)
        // Elements that were never read stay null, and seen records which ones were read.
        return Link(seen, first, second, null)
    }

    override val descriptor: SerialDescriptor

    init {
        // The descriptor declares two elements. Their indices 0 and 1 match the order that
        // deserialize uses.
        val builder = PluginGeneratedSerialDescriptor(
            stringTable[1],
            this,
            2
        )
        // Both elements are registered as non-optional, with false as the second argument.
        builder.addElement(stringTable[3], false)
        builder.addElement(stringTable[5], false)
        descriptor = builder
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        // Child serializers follow element order, one StringSerializer for each element.
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer
        )
    }

    public override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray<KSerializer<*>>()
    }

    // Decodes length-prefixed chunks of the packed source into the table, returning the next free slot.
    private fun unpack(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
        var count = start
        var index = -1
        var length = firstLength
        while (true) {
            index++
            table[count++] = decrypt(key, flipSingle(source.substring(index, index + length)))
            index += length
            if (index >= source.length) {
                return count
            }
            length = source[index].code
        }
    }

    private fun flipSingle(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk gets an XOR with this object's constant, while longer chunks
            // are left as they are.
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask is chosen by index % 7, so positions 1 and 5 share the same mask value
            // here.
            val mask = when (index % 7) {
                0 -> 125
                1 -> 11
                2 -> 114
                3 -> 85
                4 -> 81
                5 -> 11
                else -> 47
            }
            // Each character is XORed with key xor mask. For example, position 0 uses key xor 125.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
