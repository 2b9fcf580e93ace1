/*
 * Converts Container values to and from any kotlinx.serialization format as three elements: a list
 * of SettingsData, a nullable Label and a string. Its element names come from a private string
 * table built in the first initializer, which must run before the descriptor initializer reads it.
 * Encoding hands the work to Container.write$Self. Decoding reads the elements into locals,
 * records which ones arrived in a bit mask and passes that mask to the Container constructor.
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

object CSerializer : GeneratedSerializer<Container> {
    private val strings: Array<String>

    init {
        // The string table is stored in two encoded blocks of length-prefixed segments.
        val table = arrayOfNulls<String>(7)
        // count is the next free slot of the seven-entry table and keeps rising through both
        // blocks.
        var count = 0
        var data = ""
        var segmentLength = 6
        var key = 8
        var index = -1
        var secondBlock = false
        // Each pass reads segmentLength characters after index, and the character just past a
        // segment holds the next segment's length. With a length of 6, the segment is characters 0
        // to 5, character 6 gives the next length, and the next segment starts at 7.
        while (true) {
            index++
            table[count++] = decode(key, unmask(data.substring(index, index + segmentLength)))
            index += segmentLength
            if (index < data.length) {
                segmentLength = data[index].code
                continue
            }
            // When the first block runs out, the loop restarts once on the second block with its
            // own starting length and key; reaching the end of the second block ends the loop.
            if (secondBlock) break
            data = ""
            segmentLength = 26
            key = 38
            index = -1
            secondBlock = true
        }
        strings = table as Array<String>
    }

    override val descriptor: SerialDescriptor

    init {
        // The descriptor has three elements, and the second argument of addElement marks an
        // element optional, so only element 0 is required.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 3)
        generatedDescriptor.addElement(strings[0], false)
        generatedDescriptor.addElement(strings[6], true)
        generatedDescriptor.addElement(strings[3], true)
        descriptor = generatedDescriptor
    }

    /**
     * Serializers are listed in element index order: 0 the SettingsData list, 1 the nullable
     * Label, 2 the string.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(ListSerializer(SettingsDataSerializer), PayloadSerializer3.nullable, String.serializer())

    override fun serialize(encoder: Encoder, value: Container) {
        val compositeOutput = encoder.beginStructure(descriptor)
        Container.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Container {
        var seen = 0
        var settings: List<SettingsData>? = null
        var label: Label? = null
        var text: String? = null
        val compositeInput = decoder.beginStructure(descriptor)
        // In sequential mode the format supplies every element in index order, so all three are
        // read directly and the mask gets every bit set.
        if (compositeInput.decodeSequentially()) {
            settings = compositeInput.decodeSerializableElement(descriptor, 0, ListSerializer(SettingsDataSerializer))
            label = compositeInput.decodeNullableSerializableElement(descriptor, 1, PayloadSerializer3)
            text = compositeInput.decodeStringElement(descriptor, 2)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // A value of -1 means the structure has no more elements; any index above 2 is
                // rejected.
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    -1 -> break
                    0 -> {
                        // The earlier value is passed along so that a repeated element reaches the
                        // decoder together with what was already read.
                        settings = compositeInput.decodeSerializableElement(
                            descriptor,
                            0,
                            ListSerializer(SettingsDataSerializer),
                            settings
                        )
                        seen = seen or 0x1
                    }
                    1 -> {
                        label = compositeInput.decodeNullableSerializableElement(descriptor, 1, PayloadSerializer3, label)
                        seen = seen or 0x2
                    }
                    2 -> {
                        text = compositeInput.decodeStringElement(descriptor, 2)
                        seen = seen or 0x4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeInput.endStructure(descriptor)
        // Bits 0x1, 0x2 and 0x4 tell the constructor which of settings, label and text were
        // present.
        return Container(seen, settings, label, text, null)
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // Only single-character segments get this extra XOR before the main decoding.
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask repeats every seven positions, so positions 0 and 7 use the same value;
            // each character is XORed with the key combined with that mask.
            val mask = when (position % 7) {
                0 -> 6
                1 -> 103
                2 -> 35
                3 -> 105
                4 -> 54
                5 -> 7
                else -> 88
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled canonical copy, so equal decoded strings share one instance.
        return String(chars).intern()
    }
}
