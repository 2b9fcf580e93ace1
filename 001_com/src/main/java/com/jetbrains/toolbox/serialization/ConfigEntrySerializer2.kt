package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ConfigEntrySerializer2: GeneratedSerializer<ConfigEntry> {
    // Encoded string table, decoded once before the descriptor is built
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val array = arrayOfNulls<String>(8)
        var index = 0

        "".let { string ->
            var position = -1
            var length = 7
            val key = 82
            while (true) {
                position++
                val chars = string.substring(position, position + length).toCharArray()

                if (chars.size < 2)
                    chars[0] = (chars[0].code xor 0x1b).toChar()

                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 121
                        1 -> 59
                        2 -> 127
                        3 -> 15
                        4 -> 58
                        5 -> 43
                        else -> 27
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }

                array[index++] = String(chars).intern()

                position += length

                if (position >= string.length)
                    break

                length = string[position].code
            }
        }

        "".let { string ->
            var position = -1
            var length = 2
            val key = 99
            while (true) {
                position++
                val chars = string.substring(position, position + length).toCharArray()

                if (chars.size < 2)
                    chars[0] = (chars[0].code xor 0x1b).toChar()

                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 121
                        1 -> 59
                        2 -> 127
                        3 -> 15
                        4 -> 58
                        5 -> 43
                        else -> 27
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }

                array[index++] = String(chars).intern()

                position += length

                if (position >= string.length)
                    break

                length = string[position].code
            }
        }

        array as Array<String>
    }

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[7], this, 4).apply {
        addElement(strings[6], false)
        addElement(strings[5], false)
        addElement(strings[2], false)
        addElement(strings[4], false)
    }

    override fun serialize(encoder: Encoder, value: ConfigEntry) {
        val output = encoder.beginStructure(descriptor)
        ConfigEntry.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ConfigEntry {
        var bits = 0
        var colName: String? = null
        var colValue: String? = null
        var colLabel: String? = null
        var colTag: String? = null
        val input = decoder.beginStructure(descriptor)

        if (input.decodeSequentially()) {
            colName = input.decodeStringElement(descriptor, 0)
            colValue = input.decodeStringElement(descriptor, 1)
            colLabel = input.decodeStringElement(descriptor, 2)
            colTag = input.decodeStringElement(descriptor, 3)
            bits = Int.MAX_VALUE
        } else loop@while (true) {
            val element = input.decodeElementIndex(descriptor)

            when (element) {
                0 -> {
                    colName = input.decodeStringElement(descriptor, 0)
                    bits = bits or 1
                }
                1 -> {
                    colValue = input.decodeStringElement(descriptor, 1)
                    bits = bits or 2
                }
                2 -> {
                    colLabel = input.decodeStringElement(descriptor, 2)
                    bits = bits or 4
                }
                3 -> {
                    colTag = input.decodeStringElement(descriptor, 3)
                    bits = bits or 8
                }
                -1 -> break@loop
                else -> throw UnknownFieldException(element)
            }
        }

        input.endStructure(descriptor)
        return ConfigEntry(bits, colName, colValue, colLabel, colTag, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer())
}
