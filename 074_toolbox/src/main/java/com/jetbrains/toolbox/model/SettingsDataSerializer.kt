/*
 * Converts SettingsData to and from kotlinx.serialization formats as three elements: a required
 * title string, a nullable Label and a list of TextPair values. Its element names come from a
 * string table decoded by the first initializer, which must finish before the descriptor
 * initializer uses it. Writing is delegated to SettingsData.write$Self. Reading collects the
 * elements into locals and a presence mask, and the SettingsData constructor then enforces the
 * title and fills in the defaults.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SettingsDataSerializer : GeneratedSerializer<SettingsData> {
    private val strings: Array<String>

    init {
        // The string table is stored in two encoded blocks of length-prefixed segments.
        val table = arrayOfNulls<String>(7)
        // count indexes the table slots and keeps rising through both blocks.
        var count = 0
        var data = ""
        var segmentLength = 7
        var key = 102
        var index = -1
        var secondBlock = false
        // After a segment is read, the character at its end gives the next length and index++
        // steps past it. So with a starting length of 7, the second segment begins at position 8.
        while (true) {
            index++
            table[count++] = decode(key, unmask(data.substring(index, index + segmentLength)))
            index += segmentLength
            if (index < data.length) {
                segmentLength = data[index].code
                continue
            }
            // The second block is entered once, with its own length and key; finishing it stops
            // the loop.
            if (secondBlock) break
            data = ""
            segmentLength = 7
            key = 42
            index = -1
            secondBlock = true
        }
        strings = table as Array<String>
    }

    override val descriptor: SerialDescriptor

    init {
        // Element 0 is marked required and elements 1 and 2 optional, matching the defaults the
        // SettingsData constructor applies.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 3)
        generatedDescriptor.addElement(strings[3], false)
        generatedDescriptor.addElement(strings[6], true)
        generatedDescriptor.addElement(strings[4], true)
        descriptor = generatedDescriptor
    }

    /**
     * The order follows the element indices: string, nullable Label, TextPair list.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(String.serializer(), PayloadSerializer3.nullable, ListSerializer(TextPairSerializer))

    override fun serialize(encoder: Encoder, value: SettingsData) {
        val compositeOutput = encoder.beginStructure(descriptor)
        // beginStructure and endStructure must bracket the write so the format can open and close
        // the object.
        SettingsData.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SettingsData {
        var seen = 0
        var title: String? = null
        var options: Label? = null
        var entries: List<TextPair>? = null
        val compositeInput = decoder.beginStructure(descriptor)
        // When the format guarantees every element in order, all three are read and the mask
        // becomes Int.MAX_VALUE, so every presence check in the constructor passes.
        if (compositeInput.decodeSequentially()) {
            title = compositeInput.decodeStringElement(descriptor, 0)
            options = compositeInput.decodeNullableSerializableElement(descriptor, 1, PayloadSerializer3)
            entries = compositeInput.decodeSerializableElement(descriptor, 2, ListSerializer(TextPairSerializer))
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Elements may come in any order; the loop runs until -1 and fails on an index
                // outside 0 to 2.
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    -1 -> break
                    0 -> {
                        title = compositeInput.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        // The previous value goes along so a repeated element is decoded together
                        // with what was already read.
                        options = compositeInput.decodeNullableSerializableElement(descriptor, 1, PayloadSerializer3, options)
                        seen = seen or 0x2
                    }
                    2 -> {
                        entries = compositeInput.decodeSerializableElement(
                            descriptor,
                            2,
                            ListSerializer(TextPairSerializer),
                            entries
                        )
                        // Setting a bit on each read lets the constructor tell an absent element
                        // from one decoded as null.
                        seen = seen or 0x4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeInput.endStructure(descriptor)
        // The constructor throws if bit 0x1 is unset, so input without a title fails here.
        return SettingsData(seen, title, options, entries, null)
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        // A segment of one character gets one extra XOR.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask is chosen by position modulo seven, then XORed with the key before it is
            // applied to the character.
            val mask = when (position % 7) {
                0 -> 110
                1 -> 11
                2 -> 54
                3 -> 117
                4 -> 71
                5 -> 58
                else -> 9
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // The result is interned, so equal strings share one instance.
        return String(chars).intern()
    }
}
