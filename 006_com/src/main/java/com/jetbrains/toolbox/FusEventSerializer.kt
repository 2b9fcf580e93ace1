/*
 * Serializes FusEvent as three required elements: two strings at indices 0 and 1 and a JsonObject
 * at index 2. The descriptor is named from a string table decoded when the object initializes.
 * serialize brackets FusEvent.write with beginStructure and endStructure. deserialize gathers the
 * three values and a bitmask of the elements seen, then hands them to the FusEvent constructor.
 * decodeStrings, prepare and decode unpack the table using this object's own lengths, keys and
 * masks.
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
import kotlinx.serialization.json.JsonObject

@OptIn(InternalSerializationApi::class)
object FusEventSerializer : GeneratedSerializer<FusEvent> {
    /**
     * Must stay above descriptor, whose initializer reads indices 1, 3, 4 and 6 of this table
     * during object initialization.
     */
    private val strings: Array<String> = decodeStrings()

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
    
    /**
     * Three required elements in the order 0, 1, 2 that deserialize relies on; childSerializers
     * lists a string, a string and a JsonObject serializer in that same order.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[6], FusEventSerializer, 3).also {
        it.addElement(strings[1], false)
        it.addElement(strings[4], false)
        it.addElement(strings[3], false)
    }
    
    override fun serialize(encoder: Encoder, value: FusEvent) {
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        FusEvent.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
    
    /**
     * seen0 collects bit values 1, 2 and 4 for elements 0, 1 and 2. For example, with a null
     * stringTable, input with element 2 and then element 0 gives 4 and then 5, and element 1 stays
     * null with its bit clear.
     */
    override fun deserialize(decoder: Decoder): FusEvent {
        val local5 = DebugFlags.stringTable()
        var seen0: Int = 0
        var local0: String? = null
        var local1: String? = null
        var local2: JsonObject? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        run sequential@{
            // Sequential formats deliver all three elements in order, and here the JsonObject is
            // read without a previous value.
            if (input.decodeSequentially()) {
                local0 = input.decodeStringElement(descriptor, 0)
                local1 = input.decodeStringElement(descriptor, 1)
                local2 = input.decodeSerializableElement(descriptor, 2, JsonObject.serializer())
                seen0 = Int.MAX_VALUE
                if (local5 == null) {
                    return@sequential
                }
            }
            loop@ while (true) {
                val index = input.decodeElementIndex(descriptor)
                // Index 2 skips the when and goes straight to the JsonObject read at the bottom of
                // the loop body.
                if (index != 2) {
                    when (index) {
                        -1 -> break@loop
                        0 -> {
                            local0 = input.decodeStringElement(descriptor, 0)
                            seen0 = seen0 or 1
                            if (local5 == null) {
                                continue@loop
                            }
                        }
                        // Index 1 leaves the when and reaches the string read that follows it.
                        1 -> {}
                        else -> throw UnknownFieldException(index)
                    }
                    local1 = input.decodeStringElement(descriptor, 1)
                    seen0 = seen0 or 2
                    // With a null stringTable, reading element 1 returns to the top of the loop;
                    // otherwise control goes on to read element 2 as well.
                    if (local5 == null) {
                        continue@loop
                    }
                }
                // The current local2 is given as the previous value, so a repeated element 2 is
                // decoded with the earlier object available.
                local2 = input.decodeSerializableElement(descriptor, 2, JsonObject.serializer(), local2)
                seen0 = seen0 or 4
                // Only a non-null stringTable ends the loop here; otherwise reading goes on until
                // decodeElementIndex returns -1.
                if (local5 != null) {
                    break@loop
                }
            }
        }
        input.endStructure(descriptor)
        return FusEvent(seen0, local0, local1, local2, null)
    }
    
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        JsonObject.serializer()
    )

    // Each packed block holds its strings back to back; every string after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Seven slots; this object reads only indices 1, 3, 4 and 6.
        val result = arrayOfNulls<String>(7)
        var count = 0
        for ((packed, firstLength, key) in arrayOf(Triple("", 7, 41), Triple("", 5, 105))) {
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
        // Only one-character pieces get this extra XOR with 0x72, the same value as the index-6
        // mask in decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions, so index 13 uses 114 and index 14 starts over at
            // 124.
            val mask = when (index % 7) {
                0 -> 124
                1 -> 38
                2 -> 110
                3 -> 70
                4 -> 47
                5 -> 68
                else -> 114
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded names share one pooled String instance.
        return String(chars).intern()
    }
}
