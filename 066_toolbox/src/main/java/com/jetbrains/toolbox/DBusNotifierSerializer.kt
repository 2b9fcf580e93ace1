/*
 * A kotlinx.serialization serializer for UpdateConfig with six required elements whose names come
 * from a decoded string table. serialize opens a structure and leaves the element writes to
 * UpdateConfig.writeSelf. deserialize reads either all elements in order or indices in any order,
 * and records each element it reads as one bit of a mask. It then passes that mask and the values
 * to the UpdateConfig constructor. The descriptor's element order, the serializers in deserialize
 * and childSerializers all share indices 0 to 5 and must be kept in step.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.DefaultUpdate
import com.jetbrains.toolbox.serialization.DefaultUpdateSerializer
import com.jetbrains.toolbox.serialization.Filter
import com.jetbrains.toolbox.serialization.FilterSerializer
import com.jetbrains.toolbox.serialization.Item
import com.jetbrains.toolbox.serialization.ItemSerializer
import com.jetbrains.toolbox.serialization.Text
import com.jetbrains.toolbox.serialization.TextSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The opt-in is required because GeneratedSerializer and PluginGeneratedSerialDescriptor are
 * internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
object DBusNotifierSerializer : GeneratedSerializer<UpdateConfig> {
    /**
     * This must stay above descriptor, because object properties initialise in textual order and
     * the descriptor initializer reads this table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The count 6 must equal the number of addElement calls. The call order assigns indices 0 to
     * 5, using table entries 9, 8, 7, 6, 4 and 1, and false marks each element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 6).apply {
        this.addElement(strings[9], false)
        this.addElement(strings[8], false)
        this.addElement(strings[7], false)
        this.addElement(strings[6], false)
        this.addElement(strings[4], false)
        this.addElement(strings[1], false)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, obj: UpdateConfig) {
        val kSerialClassDesc = this.descriptor
        val output = encoder.beginStructure(kSerialClassDesc)
        // writeSelf has to write the elements under the same indices that this descriptor
        // declares.
        UpdateConfig.writeSelf(obj, output, kSerialClassDesc)
        output.endStructure(kSerialClassDesc)
    }
    override fun deserialize(decoder: Decoder): UpdateConfig {
        var local0: DefaultUpdate? = null
        var local1: List<Item>? = null
        var local2: List<Item>? = null
        var local3: List<Item>? = null
        var local4: List<Filter>? = null
        var local5: List<Text>? = null
        // Bit i is set once element i has been read. For example, reading only elements 0 and 2
        // leaves 0b101, which is 5.
        var `local$seen1` = 0
        val kSerialClassDesc = this.descriptor
        val input = decoder.beginStructure(kSerialClassDesc)
        // Formats that report sequential decoding supply every element in index order, so they are
        // read 0 through 5 without asking for indices.
        if (input.decodeSequentially()) {
            local0 = input.decodeSerializableElement(kSerialClassDesc, 0, DefaultUpdateSerializer) as DefaultUpdate
            local1 = input.decodeSerializableElement(kSerialClassDesc, 1, ListSerializer(ItemSerializer)) as List<Item>
            local2 = input.decodeSerializableElement(kSerialClassDesc, 2, ListSerializer(ItemSerializer)) as List<Item>
            local3 = input.decodeSerializableElement(kSerialClassDesc, 3, ListSerializer(ItemSerializer)) as List<Item>
            local4 = input.decodeSerializableElement(kSerialClassDesc, 4, ListSerializer(FilterSerializer)) as List<Filter>
            local5 = input.decodeSerializableElement(kSerialClassDesc, 5, ListSerializer(TextSerializer)) as List<Text>
            // Int.MAX_VALUE has all low bits set, which marks all six elements as seen.
            `local$seen1` = Int.MAX_VALUE
        } else {
            // Otherwise the decoder names each next index until DECODE_DONE. Elements may arrive
            // in any order, and any element that never arrives stays null with its bit clear.
            loop@ while (true) {
                val index = input.decodeElementIndex(kSerialClassDesc)
                // An index outside 0 to 5 throws UnknownFieldException.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        // The earlier value is passed in, so a repeated element is decoded with
                        // the previous result available to its serializer.
                        local0 = input.decodeSerializableElement(kSerialClassDesc, 0, DefaultUpdateSerializer, local0) as DefaultUpdate
                        `local$seen1` = `local$seen1` or 0b1
                    }
                    1 -> {
                        local1 = input.decodeSerializableElement(kSerialClassDesc, 1, ListSerializer(ItemSerializer), local1) as List<Item>
                        `local$seen1` = `local$seen1` or 0b10
                    }
                    2 -> {
                        local2 = input.decodeSerializableElement(kSerialClassDesc, 2, ListSerializer(ItemSerializer), local2) as List<Item>
                        `local$seen1` = `local$seen1` or 0b100
                    }
                    3 -> {
                        local3 = input.decodeSerializableElement(kSerialClassDesc, 3, ListSerializer(ItemSerializer), local3) as List<Item>
                        `local$seen1` = `local$seen1` or 0b1000
                    }
                    4 -> {
                        local4 = input.decodeSerializableElement(kSerialClassDesc, 4, ListSerializer(FilterSerializer), local4) as List<Filter>
                        `local$seen1` = `local$seen1` or 0b10000
                    }
                    5 -> {
                        local5 = input.decodeSerializableElement(kSerialClassDesc, 5, ListSerializer(TextSerializer), local5) as List<Text>
                        `local$seen1` = `local$seen1` or 0b100000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure has to follow the last read, on both the sequential and the looping path.
        input.endStructure(kSerialClassDesc)
        // The mask goes along with the possibly null values, so the constructor receives both
        // which elements were read and their contents.
        return UpdateConfig(`local$seen1`, local0, local1, local2, local3, local4, local5, null)
    }

    /**
     * The order must match the descriptor indices: one DefaultUpdate, three Item lists, one Filter
     * list and one Text list.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        DefaultUpdateSerializer,
        ListSerializer(ItemSerializer),
        ListSerializer(ItemSerializer),
        ListSerializer(ItemSerializer),
        ListSerializer(FilterSerializer),
        ListSerializer(TextSerializer)
    )

    /**
     * Has 10 slots. The second block continues from the index the first returns.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(10)
        var count = 0
        count = unpack("", 24, 30, decoded, count)
        unpack("", 5, 50, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Splits a packed block into length-prefixed segments and decrypts each one.
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out[next++] = decrypt(key, mask(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return next
            length = packed[index].code
        }
    }

    /**
     * Only one-character segments are changed here, by XOR with 0x75.
     */
    private fun mask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x75).toChar()
        }
        return chars
    }

    /**
     * The salt cycles with position % 7, so positions 0 and 7 use the same salt of 60 before it is
     * combined with the key.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 60
                1 -> 57
                2 -> 39
                3 -> 118
                4 -> 74
                5 -> 115
                else -> 117
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
