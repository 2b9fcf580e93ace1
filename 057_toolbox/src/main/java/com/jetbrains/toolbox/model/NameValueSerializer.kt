/*
 * Reads and writes NameValue as a two-field structure of strings. The init block unpacks a string
 * table, then builds a plugin-style descriptor that names the class and its two elements at
 * indices 0 and 1. Writing opens a structure, delegates the fields to NameValue.write and closes
 * it. Reading collects the fields and a bit mask of the ones seen, then passes both to NameValue's
 * hidden constructor, which throws if either bit is missing. The null-or-not result of
 * FlowState.flags() changes how the read loop moves between elements.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.FlowFlag
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = "", imports = []),
    level = DeprecationLevel.HIDDEN
)
object NameValueSerializer : GeneratedSerializer<NameValue> {

    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    // Unpacks the string table: each entry is prefixed by its length.
    init {
        val table = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var chunk = 7
        var offset = -1
        var key = 118
        var secondPart = false
        while (true) {
            offset++
            table[count++] = decode(key, prepare(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < packedLength) {
                chunk = packed[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            packed = ""
            packedLength = packed.length
            chunk = 7
            offset = -1
            key = 85
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // Passing this ties the descriptor to this serializer, and the false flags mark both
        // elements as required rather than optional.
        val h = PluginGeneratedSerialDescriptor(strings[2], this, 2)
        h.addElement(strings[1], false)
        h.addElement(strings[3], false)
        descriptor = h
    }

    /**
     * One StringSerializer per element, in the same order as the descriptor elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer)

    override fun deserialize(decoder: Decoder): NameValue {
        // Fetched once per call; only whether it is null matters below.
        val flags: Array<FlowFlag>? = FlowState.flags()
        val desc = descriptor
        var seen = 0
        var name: String? = null
        var value: String? = null
        val input = decoder.beginStructure(desc)
        run read@{
            // In sequential mode both fields are read in order and seen gets every bit set. When
            // flags is null, control still falls into the index loop below.
            if (input.decodeSequentially()) {
                name = input.decodeStringElement(desc, 0)
                value = input.decodeStringElement(desc, 1)
                seen = Int.MAX_VALUE
                if (flags != null) {
                    return@read
                }
            }
            while (true) {
                // A result of -1 means the structure has no more elements; any index other than 0
                // or 1 is rejected.
                val index = input.decodeElementIndex(desc)
                when (index) {
                    -1 -> return@read
                    0 -> {
                        name = input.decodeStringElement(desc, 0)
                        seen = seen or 1
                        if (flags != null) {
                            // With flags present, the loop asks for the next index after reading
                            // name. Without flags, control falls through and reads element 1 right
                            // away.
                            continue
                        }
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // Both index 1 and the fall-through from index 0 reach this read. When flags is
                // null, the first value read here ends the loop.
                value = input.decodeStringElement(desc, 1)
                seen = seen or 2
                if (flags == null) {
                    return@read
                }
            }
        }
        // Runs on every path that leaves the read block, so the structure is always closed before
        // the result is built.
        input.endStructure(desc)
        return NameValue(seen, name, value, null)
    }

    override fun serialize(encoder: Encoder, value: NameValue) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        NameValue.write(value, output, desc)
        output.endStructure(desc)
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 100
                1 -> 67
                2 -> 27
                3 -> 66
                4 -> 31
                5 -> 25
                else -> 85
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
