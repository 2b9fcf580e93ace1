/*
 * Reads and writes SettingsBundle with kotlinx.serialization as a structure of six elements: a
 * channel info, three update-item lists, an app-settings list and a settings list. The serial name
 * and element names come from a string table decoded in the first init block, and the second init
 * block builds the descriptor from them, so the two blocks must stay in this order. deserialize
 * fills the six slots either in one sequential pass or by element index, and it records which
 * slots arrived in a bit mask handed to SettingsBundle. serialize leaves field writing to
 * SettingsBundle.write between beginStructure and endStructure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettingsSerializer
import com.jetbrains.toolbox.model.ChannelInfo3
import com.jetbrains.toolbox.model.ChannelInfoSerializer2
import com.jetbrains.toolbox.model.SettingsSerializer2
import com.jetbrains.toolbox.model.UpdateItemSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object PayloadSerializer3 : GeneratedSerializer<SettingsBundle> {
    override val descriptor: SerialDescriptor
    /**
     * Ten decoded entries, of which the descriptor reads entries 0, 1 and 3 through 7.
     */
    private val strings: Array<String>

    init {
        // The string table is stored in two parts, each a run of length-prefixed chunks
        val decoded = arrayOfNulls<String>(10)
        var index = 0
        var encoded = ""
        var length = "".length
        var chunkLength = 8
        var offset = -1
        var key = 69
        var secondPart = false
        // Same two-part chunk walk as the DBusNotifier table: the first part uses key 69 with a
        // first chunk of 8, and the second part uses key 116 with a first chunk of 7.
        while (true) {
            offset++
            decoded[index++] = decode(key, toChars(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = encoded[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = "".length
            chunkLength = 7
            offset = -1
            key = 116
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * Order must match element indices 0 to 5 in the descriptor and in deserialize, and the three
     * update lists share one element serializer type.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
        ChannelInfoSerializer2,
        ArrayListSerializer(UpdateItemSerializer),
        ArrayListSerializer(UpdateItemSerializer),
        ArrayListSerializer(UpdateItemSerializer),
        ArrayListSerializer(AppSettingsSerializer),
        ArrayListSerializer(SettingsSerializer2),
    )

    override fun deserialize(decoder: Decoder): SettingsBundle {
        // Bit k is set once element k has been read, so reading elements 0 and 3 gives 1 or 8 = 9.
        var bitMask0_fld0 = 0

        var value_fld0: ChannelInfo3? = null
        var value_fld1: List<UpdateItem>? = null
        var value_fld2: List<UpdateItem>? = null
        var value_fld3: List<UpdateItem>? = null
        var value_fld4: List<AppSettings>? = null
        var value_fld5: List<Settings>? = null
        val input: CompositeDecoder = decoder.beginStructure(descriptor)

        // When the format promises every element in order, all six are read at indices 0 to 5 with
        // no previous value, and the mask becomes Int.MAX_VALUE, so every bit is marked as seen.
        if (input.decodeSequentially()) {
            value_fld0 = input.decodeSerializableElement<Any>(
                descriptor,
                0,
                ChannelInfoSerializer2,
                null
            ) as ChannelInfo3?
            value_fld1 = input.decodeSerializableElement(
                descriptor,
                1,
                ArrayListSerializer(UpdateItemSerializer),
                null
            ) as List<UpdateItem>?
            value_fld2 = input.decodeSerializableElement(
                descriptor,
                2,
                ArrayListSerializer(UpdateItemSerializer),
                null
            ) as List<UpdateItem>?
            value_fld3 = input.decodeSerializableElement(
                descriptor,
                3,
                ArrayListSerializer(UpdateItemSerializer),
                null
            ) as List<UpdateItem>?
            value_fld4 = input.decodeSerializableElement(
                descriptor,
                4,
                ArrayListSerializer(AppSettingsSerializer),
                null
            ) as List<AppSettings>?
            value_fld5 = input.decodeSerializableElement(
                descriptor,
                5,
                ArrayListSerializer(SettingsSerializer2),
                null
            ) as List<Settings>?
            bitMask0_fld0 = 2147483647
        } else {
            while (true) {
                // decodeElementIndex returns -1 once the structure has no more elements, which
                // ends the loop, and any index above 5 throws UnknownFieldException.
                val index = input.decodeElementIndex(descriptor)
                if (index != -1) {
                    when (index) {
                        0 -> {
                            // Passing the value read so far hands a repeated element's earlier
                            // result to the element serializer instead of starting from null.
                            value_fld0 = input.decodeSerializableElement<Any>(
                                descriptor,
                                0,
                                ChannelInfoSerializer2,
                                value_fld0
                            ) as ChannelInfo3?
                            bitMask0_fld0 = bitMask0_fld0 or 1
                        }

                        1 -> {
                            value_fld1 = input.decodeSerializableElement(
                                descriptor,
                                1,
                                ArrayListSerializer(UpdateItemSerializer),
                                value_fld1
                            ) as List<UpdateItem>?
                            bitMask0_fld0 = bitMask0_fld0 or 2
                        }

                        2 -> {
                            value_fld2 = input.decodeSerializableElement(
                                descriptor,
                                2,
                                ArrayListSerializer(UpdateItemSerializer),
                                value_fld2
                            ) as List<UpdateItem>?
                            bitMask0_fld0 = bitMask0_fld0 or 4
                        }

                        3 -> {
                            value_fld3 = input.decodeSerializableElement(
                                descriptor,
                                3,
                                ArrayListSerializer(UpdateItemSerializer),
                                value_fld3
                            ) as List<UpdateItem>?
                            bitMask0_fld0 = bitMask0_fld0 or 8
                        }

                        4 -> {
                            value_fld4 = input.decodeSerializableElement(
                                descriptor,
                                4,
                                ArrayListSerializer(AppSettingsSerializer),
                                value_fld4
                            ) as List<AppSettings>?
                            bitMask0_fld0 = bitMask0_fld0 or 16
                        }

                        5 -> {
                            value_fld5 = input.decodeSerializableElement(
                                descriptor,
                                5,
                                ArrayListSerializer(SettingsSerializer2),
                                value_fld5
                            ) as List<Settings>?
                            bitMask0_fld0 = bitMask0_fld0 or 32
                        }

                        else -> throw UnknownFieldException(index)
                    }
                } else {
                    break
                }
            }
        }

        // Must follow the last element so the decoder can finish the structure before the bundle
        // is built.
        input.endStructure(descriptor)
        // Slots never read stay null, and seen1 tells SettingsBundle which of them were present.
        return SettingsBundle(
            seen1 = bitMask0_fld0,
            channelInfo = value_fld0,
            updateList = value_fld1,
            releaseUpdateList = value_fld2,
            preReleaseUpdateList = value_fld3,
            appSettingsList = value_fld4,
            settingsList = value_fld5,
            serializationConstructorMarker = null,
        )
    }

    override fun serialize(encoder: Encoder, value: SettingsBundle) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // SettingsBundle.write emits the elements into the already open structure using this
        // descriptor.
        SettingsBundle.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get this extra XOR with 0x3b before the position mask.
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        var i = 0
        val length = chars.size
        while (length > i) {
            // Each character's mask is key XOR the table value for its position modulo 7.
            chars[i] = ((chars[i].code xor (key xor when (i % 7) {
                0 -> 82
                1 -> 90
                2 -> 52
                3 -> 19
                4 -> 108
                5 -> 40
                else -> 59
            })).toChar())
            i++
        }
        return String(chars).intern()
    }

    init {
        // Reads strings, so it has to run after the string-table init. The serial name is entry 1,
        // and the descriptor is sized for exactly 6 elements.
        val serialClassDesc = PluginGeneratedSerialDescriptor(
            strings[1],
            this,
            6
        )
        // addElement assigns indices in call order, so this name is element 0 and entry 0 ends up
        // naming element 5. The false argument marks each element as not optional.
        serialClassDesc.addElement(strings[6], false)
        serialClassDesc.addElement(strings[5], false)
        serialClassDesc.addElement(strings[3], false)
        serialClassDesc.addElement(strings[7], false)
        serialClassDesc.addElement(strings[4], false)
        serialClassDesc.addElement(strings[0], false)
        descriptor = serialClassDesc
    }
}
