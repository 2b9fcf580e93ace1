/*
 * Reads and writes GetIsReportEnabledRequest as a one-element structure holding a single boolean.
 * serialize opens a structure and leaves the field writing to the class's companion write.
 * deserialize reads element 0 directly when the decoder is sequential, and otherwise loops over
 * element indices, recording which ones arrived in a bitmask. Serial names come from a table
 * unmasked at object load; strings is declared before descriptor, so the table exists when the
 * descriptor is built.
 */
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

@OptIn(InternalSerializationApi::class)
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object FlagPayloadSerializer : GeneratedSerializer<GetIsReportEnabledRequest> {

    // Serial names, unmasked from the two blocks below when the object loads
    private val strings: Array<String> = decodeStrings()

    /**
     * The descriptor has one element, index 0, marked optional by the true argument, so input may
     * omit it and force then stays false.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[1], this, 1).also {
            it.addElement(strings[0], true)
        }

    override fun serialize(encoder: Encoder, value: GetIsReportEnabledRequest) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // This method only brackets the fields with beginStructure and endStructure; the
        // companion's write emits them.
        GetIsReportEnabledRequest.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): GetIsReportEnabledRequest {
        // A null guard state means the element loop runs until the decoder is done
        val flowState = FlowGuard.state()
        val desc = descriptor
        var seen = 0
        var force = false
        val input = decoder.beginStructure(desc)
        var readAll = false
        if (input.decodeSequentially()) {
            force = input.decodeBooleanElement(desc, 0)
            // A sequential decoder supplies every element in order, so all bits are marked as
            // seen.
            seen = Int.MAX_VALUE
            readAll = flowState == null
        }
        if (!readAll) {
            while (true) {
                // The decoder returns -1 when no elements remain, which falls through to break;
                // any index other than 0 raises UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> {}
                    0 -> {
                        force = input.decodeBooleanElement(desc, 0)
                        // Bit 0 records that element 0 arrived; if it never does, seen stays 0.
                        seen = seen or 1
                        if (flowState == null) {
                            continue
                        }
                    }
                    else -> throw UnknownFieldException(index)
                }
                break
            }
        }
        input.endStructure(desc)
        // The seen mask goes to the constructor as its first argument, followed by the value and a
        // trailing null.
        return GetIsReportEnabledRequest(seen, force, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Serializers are listed in element order: index 0 is the boolean.
        return arrayOf(Boolean.serializer())
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var length = data.length
        // Up to five names come from two blocks. When the first block runs out, the loop resets
        // data, chunk length, key and pos, reads the second block, and stops after it.
        var chunk = '\u0014'.code
        var key = 10
        var pos = -1
        var lastBlock = false
        while (true) {
            pos++
            result[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            length = data.length
            chunk = '\u0007'.code
            key = 97
            pos = -1
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only a one-char piece is flipped here; longer pieces pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles by index % 7, and each char is XORed with key xor mask before
            // interning.
            val mask = when (index % 7) {
                0 -> 55
                1 -> 67
                2 -> 121
                3 -> 79
                4 -> 13
                5 -> 71
                else -> 89
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
