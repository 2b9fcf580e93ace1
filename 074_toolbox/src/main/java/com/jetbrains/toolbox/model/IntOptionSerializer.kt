/*
 * Converts IntOption to and from kotlinx.serialization formats as a structure of three elements:
 * name, value and priority. Encoding delegates to IntOption.write, while decoding collects
 * elements into locals with a presence bitmask and hands both to the bitmask constructor, which
 * applies the defaults and the required-name check. The descriptor's element names come from a
 * string table that must be built before the init block runs.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@OptIn(InternalSerializationApi::class)
object IntOptionSerializer : GeneratedSerializer<IntOption> {
    override val descriptor: SerialDescriptor
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // String table decoded at class load
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(7)
        var count = 0
        val segments = arrayOf(Triple("", 7, 14), Triple("", 7, 101))
        for ((data, firstLength, key) in segments) {
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decode(key, mask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * This block runs after the strings initializer because Kotlin initializes members in
     * declaration order; placed above it, the block would read a table that is not yet built.
     */
    init {
        // Element order fixes indices 0, 1 and 2, which write, deserialize and childSerializers
        // all rely on; the flag marks the name as required and the other two as optional.
        val generated = PluginGeneratedSerialDescriptor(strings[6], IntOptionSerializer, 3).apply {
            addElement(strings[3], false)
            addElement(strings[1], true)
            addElement(strings[4], true)
        }

        descriptor = generated
    }

    override fun serialize(enc: Encoder, obj: IntOption) {
        val composite = enc.beginStructure(descriptor)
        IntOption.write(obj, composite, descriptor)
        // Must follow the write call so the format can close the structure it opened.
        composite.endStructure(descriptor)
    }

    override fun deserialize(dec: Decoder): IntOption {
        val composite = dec.beginStructure(descriptor)
        var name: String? = null
        var priority = 0
        var value: JsonObject? = null
        var seen = 0
        // In sequential mode the format supplies every element in index order, so all three are
        // read directly.
        if (!composite.decodeSequentially()) {
            while (true) {
                // Indices arrive in any order until -1 signals the end, and each one sets its bit:
                // 1, 2 or 4.
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        break
                    }

                    0 -> {
                        name = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }

                    1 -> {
                        // Passes any earlier value as the previous value for the decoder to use.
                        value = composite.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, value)
                        seen = seen or 2
                    }

                    2 -> {
                        priority = composite.decodeIntElement(descriptor, 2)
                        seen = seen or 4
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        } else {
            name = composite.decodeStringElement(descriptor, 0)
            value = composite.decodeSerializableElement(descriptor, 1, JsonObjectSerializer)
            priority = composite.decodeIntElement(descriptor, 2)
            // All bits are set, so the constructor keeps every decoded field.
            seen = Int.MAX_VALUE
        }
        composite.endStructure(descriptor)
        // For input with only a name, seen is 1, so value becomes the empty object and priority
        // becomes 1 despite the local 0.
        return IntOption(seen, name, value, priority)
    }

    /**
     * Order matches the descriptor indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            JsonObjectSerializer,
            IntSerializer
        )
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-character entries get this extra XOR with 7.
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 22
                1 -> 72
                2 -> 49
                3 -> 48
                4 -> 62
                5 -> 119
                else -> 7
            }
            // The mask is key xor salt; at index 0 with key 14 and salt 22 it is 24.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
