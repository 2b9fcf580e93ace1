/*
 * Converts UpdateResult to and from a two-element structure whose elements are both JSON objects,
 * following kotlinx.serialization's generated-serializer contract. The serial name and element
 * names come from strings14, which is decoded when the object is initialized, before descriptor is
 * built from it. serialize leaves element writing to UpdateResult.write$Self. deserialize collects
 * both objects plus a bitmask of which were read and passes them to UpdateResult's mask-taking
 * constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

public object ToolboxSerializer : GeneratedSerializer<UpdateResult> {
    // Encoded string table, decoded when the object is initialized
    private val strings14: Array<String> = run {
        // Holds six entries, filled from two data blocks. Each segment's length is the character
        // just before it, and the second block brings its own starting length and key.
        val result = arrayOfNulls<String>(6)
        var index = 0
        var data = ""
        var length = data.length
        var partLength = '\u0004'.code
        var key = 125
        var secondPart = false
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeChars(key, prepareChars(data.substring(offset, offset + partLength)))
            offset += partLength
            if (offset < length) {
                partLength = data[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            secondPart = true
            data = ""
            length = data.length
            partLength = '\u0005'.code
            key = 117
            offset = -1
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    /**
     * The serial name is entry 2, and the element names are entries 0 and 5, in that order. Both
     * elements are added as required, and their indices 0 and 1 are the ones deserialize and
     * childSerializers rely on.
     */
    override val descriptor: SerialDescriptor = let {
        val strings = strings14
        PluginGeneratedSerialDescriptor(strings[2], ToolboxSerializer, 2)
            .apply {
                addElement(strings[0], false)
                addElement(strings[5], false)
            }
    }

    override fun serialize(encoder: Encoder, value: UpdateResult) {
        val desc: SerialDescriptor = ToolboxSerializer.descriptor
        // write$Self must run between beginStructure and endStructure on the same descriptor.
        val output = encoder.beginStructure(desc)
        UpdateResult.`write$Self`(
            value,
            output,
            desc
        );
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): UpdateResult {
        val environmentName: String? = Environment.getName()

        // Bit 0 marks element 0 as read and bit 1 marks element 1. For example, input with both
        // objects gives 3, and input with only element 0 gives 1.
        var bitMask0: Int = 0;
        var local0: JsonObject? = null;
        var local1: JsonObject? = null;
        val output: CompositeDecoder = decoder.beginStructure(ToolboxSerializer.descriptor)
        var done = false
        // In sequential mode both elements are read in index order and every mask bit is set. The
        // indexed loop still runs afterwards when Environment.getName returned null.
        if (output.decodeSequentially()) {
            local0 = output.decodeSerializableElement(descriptor, 0, JsonObjectSerializer);
            local1 = output.decodeSerializableElement(descriptor, 1, JsonObjectSerializer);
            bitMask0 = Int.MAX_VALUE;
            done = environmentName != null
        }
        if (!done)
            // decodeElementIndex returns -1 at the end of the structure. A repeated key gets the
            // earlier value as previousValue, and any index above 1 raises UnknownFieldException.
            loop@ while (true) {
                when (val index = output.decodeElementIndex(descriptor)) {
                    -1 -> break@loop;
                    0 -> {
                        local0 = output.decodeSerializableElement(descriptor, 0, JsonObjectSerializer, local0);
                        bitMask0 = bitMask0 or 1;
                        if (environmentName != null) {
                            continue@loop;
                        }
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index);
                }
                // Reached for index 1, and also for index 0 when Environment.getName returned
                // null; in that case element 1 is read right after element 0.
                local1 = output.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, local1);
                bitMask0 = bitMask0 or 2;
                if (environmentName == null) {
                    break@loop;
                }
            }
        output.endStructure(ToolboxSerializer.descriptor)
        return com.jetbrains.toolbox.UpdateResult(bitMask0, local0, local1, null);
    }

    /**
     * Supplies one serializer per element in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(JsonObjectSerializer, JsonObjectSerializer);

    /**
     * Uses the same scheme as LauncherInstaller's table with different constants: a one-character
     * segment has its character xored once more before decodeChars runs.
     */
    private fun prepareChars(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x56).toChar()
        }
        return chars
    }

    /**
     * Each character is xored with key combined with a mask chosen by its index modulo 7, and the
     * result is interned.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 88
                1 -> 1
                2 -> 116
                3 -> 48
                4 -> 110
                5 -> 7
                else -> 86
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
