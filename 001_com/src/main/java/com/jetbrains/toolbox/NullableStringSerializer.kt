/*
 * Reads and writes ShowLogFileRequest as a one-element structure whose only element is a nullable
 * string. serialize opens a structure and leaves the field writing to the class's companion write.
 * deserialize takes element 0 directly from a sequential decoder, and otherwise loops over element
 * indices, keeping a bitmask of those it read. Descriptor names come from a two-block table
 * unmasked when the object loads, and that table is initialized before descriptor because it is
 * declared first.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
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
object NullableStringSerializer : GeneratedSerializer<ShowLogFileRequest> {

    // Serial names, unmasked from the two blocks below when the object loads
    private val strings: Array<String> = decodeStrings()

    /**
     * The descriptor has a single required element (false means not optional), named by entry 0 of
     * the table.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[4], this, 1).also {
            it.addElement(strings[0], false)
        }

    override fun serialize(encoder: Encoder, value: ShowLogFileRequest) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Element values are emitted by the companion's write; this method only opens and closes
        // the structure.
        ShowLogFileRequest.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ShowLogFileRequest {
        // A null guard state means the element loop runs until the decoder is done
        val flowState = FlowGuard.state()
        val desc = descriptor
        var seen = 0
        var logLine: String? = null
        val input = decoder.beginStructure(desc)
        var readAll = false
        if (input.decodeSequentially()) {
            // A sequential decoder delivers the element in order, so no previous value is passed
            // here.
            logLine = input.decodeNullableSerializableElement(desc, 0, String.serializer())
            // All bits are set, because sequential decoding implies every element was provided.
            seen = Int.MAX_VALUE
            readAll = flowState == null
        }
        if (!readAll) {
            while (true) {
                // -1 means the input is exhausted and leads to break; any index except 0 is
                // rejected with UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> {}
                    0 -> {
                        // The current logLine is passed as the previous value, so a repeated
                        // element is decoded with the earlier result available to the decoder.
                        logLine = input.decodeNullableSerializableElement(desc, 0, String.serializer(), logLine)
                        // Bit 0 marks that the element appeared; a decoded null still sets it.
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
        // The seen mask and the decoded value go to the constructor, followed by a trailing null.
        return ShowLogFileRequest(seen, logLine, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The nullable wrapper matches the String? element at index 0.
        return arrayOf(String.serializer().nullable)
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var length = data.length
        // Each piece's length is the code of the char just before it. The first piece here has
        // length 5: it spans chars 0 to 4, and data[5] holds the next length. The second block is
        // read with its own start length and key.
        var chunk = '\u0005'.code
        var key = 85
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
            chunk = '\u0005'.code
            key = 90
            pos = -1
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char pieces get this extra XOR; longer ones reach decode as is.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Index 7 reuses the mask of index 0, because the table repeats every seven chars.
            val mask = when (index % 7) {
                0 -> 3
                1 -> 1
                2 -> 14
                3 -> 98
                4 -> 111
                5 -> 61
                else -> 74
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
