/*
 * Serializes DowngradeApplication as a structure of two required string elements, index 0 and
 * index 1. Its descriptor's serial name and element names are taken from a table decoded when the
 * object initializes. Writing hands element output to DowngradeApplication.write between
 * beginStructure and endStructure. Reading collects both strings and a bitmask of the elements
 * seen, then passes them to the DowngradeApplication constructor. The table is unpacked by
 * decodeStrings, prepare and decode, the same scheme as the registry but with its own lengths,
 * keys and masks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object DowngradeApplicationSerializer : GeneratedSerializer<DowngradeApplication> {
    /**
     * Declared before descriptor because property initializers run in declaration order, and the
     * descriptor initializer reads indices 1, 2 and 3.
     */
    private val strings: Array<String> = decodeStrings()

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
    
    /**
     * The element count of 2 must match the number of addElement calls, and their order fixes the
     * indices that deserialize uses. false marks each element as required. The serializer itself
     * is passed so the descriptor can get element descriptors from childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], DowngradeApplicationSerializer, 2).also {
        it.addElement(strings[1], false)
        it.addElement(strings[2], false)
    }
    
    override fun serialize(encoder: Encoder, value: DowngradeApplication) {
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        DowngradeApplication.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
    
    /**
     * In seen0, bit value 1 marks element 0 and 2 marks element 1, while the sequential path sets
     * every bit with Int.MAX_VALUE. For example, with a null stringTable, input holding only
     * element 1 ends with seen0 = 2.
     */
    override fun deserialize(decoder: Decoder): DowngradeApplication {
        var seen0: Int = 0
        val local2 = DebugFlags.stringTable()
        var local0: String? = null
        var local1: String? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        run sequential@{
            // Formats that report sequential decoding supply the elements in descriptor order, so
            // both are read by index without decodeElementIndex. With a null stringTable this path
            // then skips the loop.
            if (input.decodeSequentially()) {
                local0 = input.decodeStringElement(descriptor, 0)
                local1 = input.decodeStringElement(descriptor, 1)
                seen0 = Int.MAX_VALUE
                if (local2 == null) {
                    return@sequential
                }
            }
            loop@ while (true) {
                // Returns -1 at the end of the structure or the index of the next element. Any
                // other value, including an unknown name, reaches the else branch and throws
                // UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        local0 = input.decodeStringElement(descriptor, 0)
                        seen0 = seen0 or 1
                        // With a null stringTable, index 0 goes back to the top of the loop;
                        // otherwise control goes on to the read of element 1.
                        if (local2 == null) {
                            continue@loop
                        }
                    }
                    // Index 1 has no body of its own and leaves the when to reach the shared read
                    // of element 1 below.
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                local1 = input.decodeStringElement(descriptor, 1)
                seen0 = seen0 or 2
                // With a non-null stringTable the loop stops after element 1; with null it keeps
                // reading until decodeElementIndex returns -1.
                if (local2 != null) {
                    break@loop
                }
            }
        }
        // Reached from both paths: after the sequential return and after the loop ends.
        input.endStructure(descriptor)
        return DowngradeApplication(seen0, local0, local1, null)
    }
    
    /**
     * Order must match the descriptor's elements, both strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer()
    )

    // Each packed block holds its strings back to back; every string after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Six slots for both blocks; this object reads only indices 1, 2 and 3.
        val result = arrayOfNulls<String>(6)
        var count = 0
        for ((packed, firstLength, key) in arrayOf(Triple("", 7, 49), Triple("", 5, 83))) {
            var length = firstLength
            var offset = 0
            while (true) {
                result[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    break
                }
                length = packed[offset].code
                offset++
            }
        }
        return result as Array<String>
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only one-character pieces are XORed, with 0x1f, the same value as the index-6 mask
            // in decode.
            chars[0] = (chars[0].code xor 0x1f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions, so index 8 uses the index-1 mask, 39.
            val mask = when (index % 7) {
                0 -> 18
                1 -> 39
                2 -> 64
                3 -> 60
                4 -> 88
                5 -> 5
                else -> 31
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
