/*
 * Converts Record to and from kotlinx.serialization formats as a structure of seven optional
 * elements at indices 0 to 6: two booleans, a nullable string, a nullable Metadata2, a list of
 * strings, an ItemList and a string. The order of the addElement calls in init sets those indices,
 * and childSerializers and both branches of deserialize must keep the same order. Writing hands
 * off to Record.writeSelf. Reading gathers whatever elements arrive, keeps one bit per element in
 * i, and passes i followed by the values to Record's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Metadata2
import com.jetbrains.toolbox.serialization.Metadata2Serializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object RecordSerializer : GeneratedSerializer<Record> {
    /**
     * Filled before init runs, because the descriptor takes its serial name from entry 0 and its
     * element names from entries 9, 5, 3, 1, 10, 8 and 4.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor

    init {
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 7)
        // true marks each element optional, so input may leave out any of them.
        generatedDescriptor.addElement(strings[9], true)
        generatedDescriptor.addElement(strings[5], true)
        generatedDescriptor.addElement(strings[3], true)
        generatedDescriptor.addElement(strings[1], true)
        generatedDescriptor.addElement(strings[10], true)
        generatedDescriptor.addElement(strings[8], true)
        generatedDescriptor.addElement(strings[4], true)
        descriptor = generatedDescriptor
    }

    /**
     * Entry i here must serialize element i; the two nullable wrappers match elements 1 and 2,
     * which may hold null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(BooleanSerializer, StringSerializer.nullable, Metadata2Serializer.nullable, BooleanSerializer, ArrayListSerializer(StringSerializer), ItemListSerializer, StringSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: Record) {
        val output = encoder.beginStructure(descriptor)
        Record.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Record {
        var i = 0
        // These starting values stand for elements that never arrive; only the clear bit in i
        // tells them apart from values actually read.
        var bl1 = false
        var str1: String? = null
        var metadata: Metadata2? = null
        var bl2 = false
        var s2s: List<String>? = null
        var itemList: ItemList? = null
        var str2: String? = null
        val input = decoder.beginStructure(descriptor)

        // Sequential mode supplies all seven elements in index order, so they are read without
        // index lookups and i becomes all ones.
        if(input.decodeSequentially()) {
            bl1 = input.decodeBooleanElement(descriptor, 0)
            str1 = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer) as String?
            metadata = input.decodeNullableSerializableElement(descriptor, 2, Metadata2Serializer) as Metadata2?
            bl2 = input.decodeBooleanElement(descriptor, 3)
            s2s = input.decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer)) as List<String>
            itemList = input.decodeSerializableElement(descriptor, 5, ItemListSerializer) as ItemList
            str2 = input.decodeStringElement(descriptor, 6)
            i = Int.MAX_VALUE
        } else {
            while(true) {
                val j = input.decodeElementIndex(descriptor)
                // Each element sets its own power-of-two bit; for example, input with only
                // elements 0 and 6 ends with i = 1 or 64 = 65.
                when(j) {
                    -1 -> break
                    0 -> {
                        bl1 = input.decodeBooleanElement(descriptor, 0)
                        i = i or (0x0001 * 1)
                    }
                    1 -> {
                        // Nullable decoding lets an explicit null be stored, and the earlier value
                        // is handed back so a repeated element can be merged with it.
                        str1 = input.decodeNullableSerializableElement(descriptor, 1, StringSerializer, str1) as String?
                        i = i or (0x0001 * 2)
                    }
                    2 -> {
                        metadata = input.decodeNullableSerializableElement(descriptor, 2, Metadata2Serializer, metadata) as Metadata2?
                        i = i or (0x0001 * 4)
                    }
                    3 -> {
                        bl2 = input.decodeBooleanElement(descriptor, 3)
                        i = i or (0x0001 * 8)
                    }
                    4 -> {
                        // The list and the ItemList go through full serializers, while the
                        // booleans and element 6 use primitive element readers that take no
                        // previous value.
                        s2s = input.decodeSerializableElement(descriptor, 4, ArrayListSerializer(StringSerializer), s2s) as List<String>
                        i = i or (0x0001 * 16)
                    }
                    5 -> {
                        itemList = input.decodeSerializableElement(descriptor, 5, ItemListSerializer, itemList) as ItemList
                        i = i or (0x0001 * 32)
                    }
                    6 -> {
                        str2 = input.decodeStringElement(descriptor, 6)
                        i = i or (0x0001 * 64)
                    }
                    else -> {
                        // Indices past 6 are rejected instead of skipped.
                        throw UnknownFieldException(j)
                    }
                    }
            }
        }
        input.endStructure(descriptor)
        // The trailing null fills the constructor's serialization-marker slot.
        return Record(i, bl1, str1, metadata, bl2, s2s, itemList, str2, null)
    }

    // Decodes the encrypted string table: length-prefixed chunks in two segments, each with its own key.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(11)
        var count = 0
        // Eleven entries come from two segments keyed 10 and 110, whose first chunks are 24 and 15
        // chars long; the length of each later chunk comes from the char just before it.
        for ((data, firstLength, key) in arrayOf(Triple("", 24, 10), Triple("", 15, 110))) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun decodeChars(s: String) = s.toCharArray().also {
        if(it.size < 2) {
            // A one-char chunk has its only char xored with 0x0D before the positional pass.
            it[0] = it[0].code.xor(0x000D).toChar()
        }
    }

    private fun decodeString(key: Int, cs: CharArray): String {
        var i2 = 0

        while (cs.size > i2) {
            val c = cs[i2]
            // Each char is xored with key xor a value chosen by its position modulo 7, so
            // positions 0 and 7 share a mask; because xor is its own inverse, the same pass both
            // encodes and decodes.
            val i7 = when(i2 % 7) {
                0 -> 4
                1 -> 86
                2 -> 116
                3 -> 69
                4 -> 40
                5 -> 5
                else -> 13
            }
            cs[i2] = (c.code.toInt().xor(key xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
