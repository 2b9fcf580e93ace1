package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object WrapperSerializer2 : GeneratedSerializer<LicenseHolder> {
    // Encoded string table, decoded once before the descriptor is built
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val array = arrayOfNulls<String>(5)
        var index = 0

        "".let { string ->
            var position = -1
            var length = 26
            val key = 59
            while (true) {
                position++
                val chars = string.substring(position, position + length).toCharArray()

                if (chars.size < 2)
                    chars[0] = (chars[0].code xor 0x53).toChar()

                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 55
                        1 -> 77
                        2 -> 56
                        3 -> 119
                        4 -> 36
                        5 -> 101
                        else -> 83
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
            var length = 7
            val key = 111
            while (true) {
                position++
                val chars = string.substring(position, position + length).toCharArray()

                if (chars.size < 2)
                    chars[0] = (chars[0].code xor 0x53).toChar()

                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 55
                        1 -> 77
                        2 -> 56
                        3 -> 119
                        4 -> 36
                        5 -> 101
                        else -> 83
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

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).apply {
        addElement(strings[1], false)
    }

    override fun serialize(encoder: Encoder, value: LicenseHolder) {
        val output = encoder.beginStructure(descriptor)
        LicenseHolder.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LicenseHolder {
        var bits = 0
        var lcE: ConfigEntry? = null
        val input = decoder.beginStructure(descriptor)

        if (input.decodeSequentially()) {
            lcE = input.decodeSerializableElement(descriptor, 0, ConfigEntrySerializer2)
            bits = Int.MAX_VALUE
        } else loop@while (true) {
            val element = input.decodeElementIndex(descriptor)

            when (element) {
                0 -> {
                    lcE = input.decodeSerializableElement(descriptor, 0, ConfigEntrySerializer2, lcE)
                    bits = bits or 1
                }
                -1 -> break@loop
                else -> throw UnknownFieldException(element)
            }
        }

        input.endStructure(descriptor)
        return LicenseHolder(bits, lcE, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ConfigEntrySerializer2)
}
