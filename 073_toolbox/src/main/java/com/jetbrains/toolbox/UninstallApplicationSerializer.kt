/*
 * Converts UninstallApplication to and from kotlinx.serialization formats as a structure with two
 * required string elements. Their names and the serial name come from a six-slot table that is
 * decoded in two XOR passes when the object initializes. Writing goes through
 * UninstallApplication.writeSelf. Reading fills the two strings and a bitmask with bit 1 for
 * element 0 and bit 2 for element 1, then passes everything to the constructor.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object UninstallApplicationSerializer : GeneratedSerializer<UninstallApplication> {
    // Encoded string table, decoded in two chunked passes with different keys
    private val stringTable: Array<String> = run {
        val table = Array(6) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 7
        var pos = -1
        while (true) {
            ++pos
            table[count++] = decode(122, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
            } else {
                break
            }
        }

        data = ""
        length = data.length
        chunk = 7
        pos = -1
        while (true) {
            ++pos
            table[count++] = decode(12, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
            } else {
                break
            }
        }
        table
    }

    /**
     * Slot 3 supplies the serial name. Slots 4 and 0 name elements 0 and 1, in that order, and
     * both are non-optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(stringTable[3], this, 2).apply {
        addElement(stringTable[4], false)
        addElement(stringTable[0], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order matches the descriptor: one String serializer per element index.
        return arrayOf(String.serializer(), String.serializer())
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: UninstallApplication) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        UninstallApplication.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): UninstallApplication {
        val desc = descriptor
        var seen = 0
        var first: String? = null
        var second: String? = null
        val name: String? = Environment.getName()
        val input = decoder.beginStructure(desc)
        val sequential = input.decodeSequentially()
        // Sequential mode reads both elements by index without asking for indices, and
        // Int.MAX_VALUE marks every field as seen.
        if (sequential) {
            first = input.decodeStringElement(desc, 0)
            second = input.decodeStringElement(desc, 1)
            seen = Int.MAX_VALUE
        }
        if (!sequential || name == null) {
            while (true) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        first = input.decodeStringElement(desc, 0)
                        seen = seen or 1
                        // With a non-null name, continue fetches the next index. With a null name,
                        // control falls through and element 1 is also read right after element 0.
                        if (name != null) {
                            continue
                        }
                    }
                    // Index 1 falls through to the shared read below. For example, reading index 0
                    // and then index 1 with a non-null name sets seen to 1 and then 3.
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                second = input.decodeStringElement(desc, 1)
                seen = seen or 2
                // A null name stops the loop after element 1 has been read.
                if (name == null) {
                    break
                }
            }
        }

        input.endStructure(desc)
        return UninstallApplication(seen, first, second, null)
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A single-character chunk is XORed with 0x57 first. An empty chunk would fail on
        // chars[0].
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Masks cycle with period 7. For example, index 9 maps to 9 % 7 = 2 and mask 65, and
            // with key 122 the character is XORed with 122 xor 65 = 59.
            val mask = when (index % 7) {
                0 -> 103
                1 -> 112
                2 -> 65
                3 -> 72
                4 -> 86
                5 -> 56
                else -> 87
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded names share one String instance.
        return String(chars).intern()
    }
}
