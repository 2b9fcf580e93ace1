/*
 * Encodes and decodes BuildInfo2 as a two-element structure, with element 0 for the name and
 * element 1 for the active build, both nullable strings. The init block first fills a private
 * string table and then builds the descriptor from it, so the descriptor exists before any
 * serialize or deserialize call. serialize hands the field writing to BuildInfo2.writeSelf.
 * deserialize reads the fields itself, tracks which ones appeared in a bit mask and passes that
 * mask to the BuildInfo2 seen-mask constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object BuildInfoSerializer2 : GeneratedSerializer<BuildInfo2> {
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    // Decodes the string table, then builds the descriptor from it.
    init {
        val strings1 = arrayOfNulls<String>(6)
        var count = 0
        var currentBlock = ""
        var end = currentBlock.length
        var nextStart = 26
        var position = -1
        // Chunks are read the same way as in BuildInfo2: section 77 applies to the first block,
        // and the second block starts with a length of 5 and section 27. The loop ends when the
        // second block is exhausted.
        outer@ while (true) {
            var section = 77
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
                        nextStart = 5
                        position = -1
                    }
                }
                section = 27
                position++
                substring = currentBlock.substring(position, position + nextStart)
                obfuscatedIndex = 0
            }
        }
        strings = strings1 as Array<String>
        // Entry 0 names the descriptor, and entries 5 and 3 name elements 0 and 1. The true flag
        // marks both elements optional, which matches the null defaults in BuildInfo2.
        val serialName: String = strings[0]
        val pluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(serialName, this, 2)
        pluginGeneratedSerialDescriptor.addElement(strings[5], true)
        pluginGeneratedSerialDescriptor.addElement(strings[3], true)
        descriptor = pluginGeneratedSerialDescriptor
    }

    override fun serialize(encoder: Encoder, value: BuildInfo2) {
        val desc: SerialDescriptor = descriptor
        val output: CompositeEncoder = encoder.beginStructure(desc)
        // writeSelf must run between beginStructure and endStructure on the same encoder, so that
        // both elements land inside this structure.
        BuildInfo2.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): BuildInfo2 {
        val desc: SerialDescriptor = descriptor
        var idx = 0
        var name: String? = null
        var activeBuild: String? = null
        val it: CompositeDecoder = decoder.beginStructure(desc)
        // In sequential mode the decoder supplies every element in order, so both are read without
        // indices. The mask is set to all ones, which tells the constructor to keep both values.
        if (it.decodeSequentially()) {
            name = it.decodeNullableSerializableElement(desc, 0, StringSerializer)
            activeBuild = it.decodeNullableSerializableElement(desc, 1, StringSerializer)
            idx = Integer.MAX_VALUE
        } else {
            var loop = true
            while (loop) {
                // decodeElementIndex returns -1 when the structure ends, and each known index sets
                // its own bit. For example, input with only active_build yields mask 2, so the
                // constructor keeps activeBuild and sets name to null. Any other index throws
                // UnknownFieldException.
                when (val readElementIndex = it.decodeElementIndex(desc)) {
                    -1 -> loop = false
                    0 -> {
                        // The value read so far is passed as previousValue, so a repeated key
                        // hands the earlier value to the decoder.
                        name = it.decodeNullableSerializableElement(desc, 0, StringSerializer, name)
                        idx = idx or 1
                    }
                    1 -> {
                        activeBuild = it.decodeNullableSerializableElement(desc, 1, StringSerializer, activeBuild)
                        idx = idx or 2
                    }
                    else -> throw UnknownFieldException(readElementIndex)
                }
            }
        }
        it.endStructure(desc)
        return BuildInfo2(idx, name, activeBuild, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * The order must match the descriptor's element indices: index 0 and index 1 are each a
     * nullable string.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer.nullable, StringSerializer.nullable)
    }

    private fun toKeyChars(str: String): CharArray {
        val chars: CharArray = str.toCharArray()
        // Only one-char chunks get the extra XOR, here with 87.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 87).toChar()
        }
        return chars
    }

    // XORs each char with the key combined with a position-dependent value.
    private fun decryptString(keyChar: Int, ch: CharArray): String {
        val length = ch.size
        var index = 0
        while (index < length) {
            // Positions cycle through 7 table values, so index 7 shares the entry of index 0. The
            // result is interned, so equal decoded strings share one instance.
            val key = when (index % 7) {
                0 -> 77
                1 -> 67
                2 -> 34
                3 -> 22
                4 -> 118
                5 -> 62
                else -> 87
            }
            val xorKey = keyChar xor key
            ch[index] = (ch[index].code xor xorKey).toChar()
            index++
        }
        return String(ch).intern()
    }
}
