/*
 * Reads and writes ShowDirectoryRequest as a one-element structure holding a single string.
 * serialize brackets the companion's write with beginStructure and endStructure. deserialize reads
 * element 0 directly from a sequential decoder, and otherwise iterates element indices, recording
 * each one read in a bitmask. The serial name and element name come from a five-entry table
 * unmasked from two blocks at object load; it is declared before descriptor, so it is ready first.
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
object StringPayloadSerializer : GeneratedSerializer<ShowDirectoryRequest> {

    // Serial names, unmasked from the two blocks below when the object loads
    private val strings: Array<String> = decodeStrings()

    /**
     * One element, required because the addElement flag is false; it is named by table entry 4,
     * and entry 2 names the structure.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2], this, 1).also {
            it.addElement(strings[4], false)
        }

    override fun serialize(encoder: Encoder, value: ShowDirectoryRequest) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // The companion's write emits the element value between the structure markers opened and
        // closed here.
        ShowDirectoryRequest.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ShowDirectoryRequest {
        // A null guard state means the element loop runs until the decoder is done
        val flowState = FlowGuard.state()
        val desc = descriptor
        var seen = 0
        var path: String? = null
        val input = decoder.beginStructure(desc)
        var readAll = false
        if (input.decodeSequentially()) {
            // The element is decoded as a non-null string, although path itself is declared
            // nullable.
            path = input.decodeStringElement(desc, 0)
            // Sequential input provides every element, so the whole mask is set.
            seen = Int.MAX_VALUE
            readAll = flowState == null
        }
        if (!readAll) {
            while (true) {
                // -1 signals the end of input and reaches break; any index other than 0 throws
                // UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> {}
                    0 -> {
                        path = input.decodeStringElement(desc, 0)
                        // Bit 0 records that the path arrived; when it is absent, path stays null
                        // and seen stays 0.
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
        // The seen mask goes to the constructor with the path and a trailing null.
        return ShowDirectoryRequest(seen, path, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // A single non-null string serializer for index 0.
        return arrayOf(String.serializer())
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var length = data.length
        // The first piece is seven chars long (positions 0 to 6), and data[7] gives the next
        // length. After the first block ends, the second is read with chunk 5 and key 97.
        var chunk = '\u0007'.code
        var key = 69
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
            key = 97
            pos = -1
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Pieces of one char get this extra flip; all longer pieces go straight to decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask is chosen by index % 7, and each char is XORed with key xor mask, so equal
            // chars at different positions decode differently.
            val mask = when (index % 7) {
                0 -> 111
                1 -> 73
                2 -> 124
                3 -> 37
                4 -> 83
                5 -> 79
                else -> 72
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
