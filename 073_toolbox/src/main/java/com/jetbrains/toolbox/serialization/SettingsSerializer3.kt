/*
 * Encodes and decodes Snapshot as a two-element structure: an Int at element 0, and at element 1 a
 * nullable BuildInfo handled through BuildInfoSerializer. The init block fills a private string
 * table and then builds the descriptor, whose element names come from that table. serialize hands
 * field writing to Snapshot.write inside one structure. deserialize reads the elements itself,
 * records the seen ones in a bit mask, and passes the mask and values to the Snapshot constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SettingsSerializer3 : GeneratedSerializer<Snapshot> {
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    // Decodes the string table, then builds the descriptor from it.
    init {
        val strings1 = arrayOfNulls<String>(6)
        var count = 0
        var currentBlock = ""
        var end = currentBlock.length
        var nextStart = 7
        var position = -1
        // The chunk walk matches the other serializers. Section 76 applies to the first block, and
        // the second block starts with a 26-char chunk and section 4.
        outer@ while (true) {
            var section = 76
            position++
            var substring = currentBlock.substring(position, position + nextStart)
            var obfuscatedIndex = -1
            while (true) {
                val data = decryptString(section, toKeyChars(substring))
                when (obfuscatedIndex) {
                    0 -> {
                        strings1[count++] = data
                        position += nextStart
                        if (position < end) {
                            nextStart = currentBlock[position].code
                        } else {
                            break@outer
                        }
                    }
                    else -> {
                        strings1[count++] = data
                        position += nextStart
                        if (position < end) {
                            nextStart = currentBlock[position].code
                            continue@outer
                        }
                        currentBlock = ""
                        end = currentBlock.length
                        nextStart = 26
                        position = -1
                    }
                }
                section = 4
                position++
                substring = currentBlock.substring(position, position + nextStart)
                obfuscatedIndex = 0
            }
        }
        strings = strings1 as Array<String>
        // Entry 4 names the descriptor, and entries 1 and 5 name elements 0 and 1. Both are added
        // with false, so unlike BuildInfoSerializer2, neither element is marked optional.
        val serialName: String = strings[4]
        val pluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(serialName, this, 2)
        pluginGeneratedSerialDescriptor.addElement(strings[1], false)
        pluginGeneratedSerialDescriptor.addElement(strings[5], false)
        descriptor = pluginGeneratedSerialDescriptor
    }

    override fun serialize(encoder: Encoder, value: Snapshot) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        Snapshot.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): Snapshot {
        val desc = descriptor
        var seenMask = 0
        // intValue starts at 0 and buildInfo at null, and these are the values that reach Snapshot
        // when an element is absent. seenMask tells which ones were actually read.
        var intValue: Int = 0
        var buildInfo: BuildInfo? = null

        val decoderComposite: CompositeDecoder = decoder.beginStructure(desc)

        // Sequential decoding reads both elements in order and sets every mask bit, so both values
        // count as present.
        if (decoderComposite.decodeSequentially()) {
            intValue = decoderComposite.decodeIntElement(desc, 0)
            buildInfo = decoderComposite.decodeNullableSerializableElement(desc, 1, BuildInfoSerializer)
            seenMask = Integer.MAX_VALUE
        } else {
            var looping = true
            while (looping) {
                // -1 marks the end of the structure, and each index ORs its bit into seenMask. For
                // example, input holding only the int yields mask 1 and leaves buildInfo null. Any
                // other index throws UnknownFieldException.
                when (val index = decoderComposite.decodeElementIndex(desc)) {
                    -1 -> looping = false
                    0 -> {
                        intValue = decoderComposite.decodeIntElement(desc, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        // The nullable variant lets an explicit null decode to null without
                        // calling BuildInfoSerializer. The earlier value is passed as
                        // previousValue for repeated keys.
                        buildInfo = decoderComposite.decodeNullableSerializableElement(desc, 1, BuildInfoSerializer, buildInfo)
                        seenMask = seenMask or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        decoderComposite.endStructure(desc)
        return Snapshot(seenMask, intValue, buildInfo, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Entries line up with the descriptor indices: IntSerializer for element 0 and the
        // nullable BuildInfoSerializer for element 1.
        return arrayOf<KSerializer<*>>(IntSerializer, BuildInfoSerializer.nullable)
    }

    private fun toKeyChars(str: String): CharArray {
        val chars: CharArray = str.toCharArray()
        // One-char chunks get an extra XOR with 89 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 89).toChar()
        }
        return chars
    }

    // XORs each char with the key combined with a position-dependent value.
    private fun decryptString(keyChar: Int, ch: CharArray): String {
        val length = ch.size
        var index = 0
        while (index < length) {
            // Positions cycle every 7 chars, so index 8 uses the entry of index 1. intern returns
            // the pooled copy of the decoded text.
            val key = when (index % 7) {
                0 -> 13
                1 -> 41
                2 -> 38
                3 -> 8
                4 -> 67
                5 -> 95
                else -> 89
            }
            val xorKey = keyChar xor key
            ch[index] = (ch[index].code xor xorKey).toChar()
            index++
        }
        return String(ch).intern()
    }
}
