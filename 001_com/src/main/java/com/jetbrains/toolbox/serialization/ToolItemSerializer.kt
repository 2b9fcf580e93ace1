/*
 * Encodes and decodes ToolItem as a structure of seven elements. The descriptor, the child
 * serializers, the indices in deserialize and those in ToolItem.write all follow the constructor's
 * property order and must stay aligned. Encoding hands the element writes to ToolItem.write.
 * Decoding collects each element into a nullable local and builds the object only after the
 * structure is closed. Missing-field names are taken from ToolItem's string table.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ToolItemSerializer : GeneratedSerializer<ToolItem> {

    /**
     * Encoded string table, decoded once when the object is created
     */
    private val strings: Array<String> = run {
        /**
         * Reverses the XOR encoding of one table entry
         */
        fun decodeString(key: Int, cs: CharArray): String {
            for (index in 0 until cs.size) {
                val code = cs[index].code
                val mask = key xor when (index % 7) {
                    0 -> 110
                    1 -> 77
                    2 -> 92
                    3 -> 64
                    4 -> 81
                    5 -> 101
                    else -> 74
                }
                cs[index] = (code xor mask).toChar()
            }
            return String(cs).intern()
        }

        fun decodeChars(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x4a).toChar()
            }
            return cs
        }

        // The table is stored in two parts, each decoded with its own key;
        // every entry is preceded by its length.
        var data = ""
        var length = data.length
        val table = arrayOfNulls<String>(11)
        var count = 0
        // The layout is the same length-prefixed, two-part one as the companion tables, with its
        // own first lengths, keys and masks.
        var chunk = 26
        var position = -1
        var key = 4
        var secondPart = false
        while (true) {
            position++
            val part = data.substring(position, position + chunk)
            table[count++] = decodeString(key, decodeChars(part))
            position += chunk
            if (position < length) {
                chunk = data[position].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunk = 5
            position = -1
            key = 66
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * There is one serializer per element in descriptor order: three strings, two booleans, then
     * two strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            String.serializer(), String.serializer(), String.serializer(), Boolean.serializer(), Boolean.serializer(),
            String.serializer(), String.serializer()
        )
    }

    /**
     * The serial name and the element names come from the string table. Object properties
     * initialize top to bottom, so declaring strings above descriptor ensures the table is ready
     * here.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], ToolItemSerializer, 7).apply {
        this.addElement(strings[7], false)
        this.addElement(strings[5], false)
        // The true flag marks element 2 as optional, matching channelId's default and its
        // conditional write. Element 4 is flagged the same way for detected.
        this.addElement(strings[3], true)
        this.addElement(strings[1], false)
        this.addElement(strings[4], true)
        this.addElement(strings[8], false)
        this.addElement(strings[10], false)
    }

    override fun deserialize(decoder: Decoder): ToolItem {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        var name: String? = null
        var id: String? = null
        var channelId: String? = null
        var installed: Boolean? = null
        var detected: Boolean? = null
        var label: String? = null
        var iconUrl: String? = null
        // A format that returns true promises every element in index order, so each is read once
        // without asking for indices.
        if (input.decodeSequentially()) {
            name = input.decodeStringElement(desc, 0)
            id = input.decodeStringElement(desc, 1)
            channelId = input.decodeStringElement(desc, 2)
            installed = input.decodeBooleanElement(desc, 3)
            detected = input.decodeBooleanElement(desc, 4)
            label = input.decodeStringElement(desc, 5)
            iconUrl = input.decodeStringElement(desc, 6)
        } else {
            // Otherwise elements may arrive in any order or not at all, and a repeated index
            // overwrites the earlier value.
            loop@ while (true) {
                // Any index outside 0..6 throws UnknownFieldException carrying that index.
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> name = input.decodeStringElement(desc, 0)
                    1 -> id = input.decodeStringElement(desc, 1)
                    2 -> channelId = input.decodeStringElement(desc, 2)
                    3 -> installed = input.decodeBooleanElement(desc, 3)
                    4 -> detected = input.decodeBooleanElement(desc, 4)
                    5 -> label = input.decodeStringElement(desc, 5)
                    6 -> iconUrl = input.decodeStringElement(desc, 6)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before validation, so a missing field is reported only after
        // this object's input has been consumed.
        input.endStructure(desc)
        // Required elements still null throw MissingFieldException. For input holding only name,
        // id, installed, label and iconUrl, channelId becomes "" and detected becomes false.
        return ToolItem(
            name = name ?: throw MissingFieldException(ToolItem.strings[5]),
            id = id ?: throw MissingFieldException(ToolItem.strings[19]),
            channelId = channelId ?: "",
            installed = installed ?: throw MissingFieldException(ToolItem.strings[1]),
            detected = detected ?: false,
            label = label ?: throw MissingFieldException(ToolItem.strings[8]),
            iconUrl = iconUrl ?: throw MissingFieldException(ToolItem.strings[2])
        )
    }

    override fun serialize(encoder: Encoder, value: ToolItem) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Opening and closing the structure here brackets the element writes, which ToolItem.write
        // performs against this same descriptor.
        ToolItem.write(value, output, desc)
        output.endStructure(desc)
    }
}
