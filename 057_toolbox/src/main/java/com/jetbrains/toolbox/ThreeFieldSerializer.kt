/*
 * Serializes ApplySettingsRequest as a structure of two strings followed by a SettingsModel.
 * Element names come from a seven-entry string table that is decoded when the object initializes.
 * serialize hands the work to ApplySettingsRequest.writeSelf between beginStructure and
 * endStructure. deserialize reads the elements either in order or by index, records each element
 * it reads as a bit in seen1, and passes that mask to the constructor. The result of
 * CallMarkers.markers() changes how the index loop moves between elements.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsModel
import com.jetbrains.toolbox.model.SettingsModelSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object ThreeFieldSerializer : GeneratedSerializer<ApplySettingsRequest> {
    // String table decoded from two encoded parts, each with its own key
    private val STRINGS = Array<String>(7) { "" }.apply {
        var index = 0
        var encoded = ""
        var encodedLength = encoded.length
        // The first part starts with an 18-character chunk under key 38. The second starts with a
        // 5-character chunk under key 66. Every later chunk length is read from the data.
        var chunkLength = 18
        var position = -1
        var key = 38
        var secondPart = false
        while (true) {
            position++
            this[index++] = decode(key, mask(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < encodedLength) {
                chunkLength = encoded[position].code
                continue
            }
            if (secondPart) break
            encoded = ""
            encodedLength = encoded.length
            chunkLength = 5
            position = -1
            key = 66
            secondPart = true
        }
    }

    /**
     * The order of the addElement calls fixes the indices that deserialize uses: STRINGS[2] is 0
     * (action), STRINGS[4] is 1 (configPath) and STRINGS[1] is 2 (payload). The false flag marks
     * each element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[0], ThreeFieldSerializer, 3).apply {
        addElement(STRINGS[2], false)
        addElement(STRINGS[4], false)
        addElement(STRINGS[1], false)
    }

    override fun deserialize(decoder: Decoder): ApplySettingsRequest {
        var xBuildPythonServerAction = CallMarkers.markers();
        // Bit 0 marks action, bit 1 configPath and bit 2 payload, so reading all three by index
        // gives 7. The sequential path sets Int.MAX_VALUE, which sets every bit.
        var seen1 = 0
        var action: String? = null
        var configPath: String? = null
        var payload: SettingsModel? = null
        val composite_input = decoder.beginStructure(descriptor)
        val sequential = composite_input.decodeSequentially()
        if (sequential) {
            action = composite_input.decodeStringElement(descriptor, 0)
            configPath = composite_input.decodeStringElement(descriptor, 1)
            payload = composite_input.decodeSerializableElement(descriptor, 2, SettingsModelSerializer)
            seen1 = Int.MAX_VALUE
        }
        // The index loop runs when the format does not guarantee declaration order. It also runs
        // when markers is non-null, even after a sequential read.
        if (!sequential || xBuildPythonServerAction != null) {
            loop@ while (true) {
                val index = composite_input.decodeElementIndex(descriptor)
                // While markers are present, a read field falls through to the following ones
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        action = composite_input.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 1
                        if (xBuildPythonServerAction == null) continue@loop
                    }
                    // Indices 1 and 2 skip the action read and reach the shared steps below. Index
                    // 1 reads configPath; index 2 goes straight to payload.
                    1, 2 -> {}
                    else -> throw UnknownFieldException(index)
                }
                if (index != 2) {
                    configPath = composite_input.decodeStringElement(descriptor, 1)
                    seen1 = seen1 or 2
                    if (xBuildPythonServerAction == null) continue@loop
                }
                // The current payload goes in as the previous value, so a repeated payload element
                // is decoded with the earlier one available.
                payload = composite_input.decodeSerializableElement(descriptor, 2, SettingsModelSerializer, payload)
                seen1 = seen1 or 4
                if (xBuildPythonServerAction != null) break@loop
            }
        }
        composite_input.endStructure(descriptor)
        return ApplySettingsRequest(seen1, action, configPath, payload, null)
    }

    override fun serialize(encoder: Encoder, value: ApplySettingsRequest) {
        val composite_output = encoder.beginStructure(descriptor)
        ApplySettingsRequest.writeSelf(value, composite_output, descriptor)
        composite_output.endStructure(descriptor)
    }

    /**
     * The order must match the descriptor elements: two strings, then SettingsModelSerializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, SettingsModelSerializer)

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2c).toChar()
        }
        return chars
    }

    /**
     * The salt cycles every seven positions. With key 38, position 0 is XORed with 38 xor 77,
     * which is 107.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 77
                1 -> 85
                2 -> 72
                3 -> 77
                4 -> 25
                5 -> 101
                else -> 44
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
