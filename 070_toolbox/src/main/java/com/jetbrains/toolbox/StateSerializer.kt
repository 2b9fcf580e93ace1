/*
 * Reads and writes ItemState as a two-element kotlinx structure: element 0 is a PluginDescriptor
 * handled by ConfigSerializer, and element 1 is DialogParams handled by DialogParamsSerializer.
 * Writing is delegated to ItemState.writeSelf inside one begin/end structure pair. Reading gathers
 * both elements plus a bitmask of which were present and passes them to the ItemState constructor.
 * The serial name and element names come from the decoded string table, which therefore has to
 * exist before the descriptor is built.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ConfigSerializer
import com.jetbrains.toolbox.model.DialogParams
import com.jetbrains.toolbox.model.DialogParamsSerializer
import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object StateSerializer :
    GeneratedSerializer<ItemState> {
    /**
     * Declared before descriptor because object properties initialize top to bottom, and the
     * descriptor reads entries 3 to 5 of this table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The count of 2 must match the number of addElement calls, and false marks both elements as
     * not optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[3], this, 2).apply {
            addElement(strings[4], false)
            addElement(strings[5], false)
        }

    override fun serialize(encoder: Encoder, value: ItemState) {
        // writeSelf emits the elements between beginStructure and endStructure, and the structure
        // must be closed with the same descriptor.
        val ed = encoder.beginStructure(descriptor)
        ItemState.writeSelf(value, ed, descriptor)
        ed.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemState {
        // Bit 1 records element 0 and bit 2 records element 1; input holding only the dialog
        // element ends with seenFields = 2.
        var seenFields = 0
        var pluginDescriptor = null as PluginDescriptor?
        var dialogParams = null as DialogParams?
        val cd = decoder.beginStructure(descriptor)
        // When the format guarantees ordered, complete input, both elements are read by index, and
        // Int.MAX_VALUE marks every bit as present.
        if (cd.decodeSequentially()) {
            pluginDescriptor = cd.decodeSerializableElement(
                descriptor, 0,
                ConfigSerializer
            ) as PluginDescriptor?
            dialogParams = cd.decodeSerializableElement(
                descriptor, 1,
                DialogParamsSerializer
            ) as DialogParams?
            seenFields = Int.MAX_VALUE
        } else while (true) {
            val elementIndex = cd.decodeElementIndex(descriptor)
            // -1 is CompositeDecoder.DECODE_DONE, and any index other than 0 or 1 throws
            // UnknownFieldException.
            when (elementIndex) {
                -1 -> break
                0 -> {
                    // Passing the earlier value as the previous value lets a repeated key be
                    // handled by the element serializer instead of being dropped.
                    pluginDescriptor = cd.decodeSerializableElement(
                        descriptor,
                        0, ConfigSerializer, pluginDescriptor
                    ) as PluginDescriptor?
                    seenFields = seenFields or 1
                }
                1 -> {
                    dialogParams = cd.decodeSerializableElement(
                        descriptor,
                        1, DialogParamsSerializer, dialogParams
                    ) as DialogParams?
                    seenFields = seenFields or 2
                }
                else -> throw UnknownFieldException(elementIndex)
            }
        }
        cd.endStructure(descriptor)
        // The bitmask goes first and the fourth constructor argument is always null here.
        return ItemState(seenFields, pluginDescriptor, dialogParams, null)
    }

    /**
     * Order must follow the element indices: ConfigSerializer for 0, DialogParamsSerializer for 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            ConfigSerializer,
            DialogParamsSerializer
        )

    // Builds the string table from its two encoded segments.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Uses the same length-prefixed scheme as the other tables, here filling six slots with a
        // separate start length and key for each segment.
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunk = '\u0007'.code
        var key = 113
        var position = -1
        var secondSegment = false
        while (true) {
            position++
            decoded[count++] = decode(key, mask(encoded.substring(position, position + chunk)))
            position += chunk
            if (position < length) {
                chunk = encoded[position].code
                continue
            }
            if (secondSegment) {
                break
            }
            secondSegment = true
            encoded = ""
            length = encoded.length
            chunk = '\u0004'.code
            key = 118
            position = -1
        }
        return decoded as Array<String>
    }

    private fun mask(segment: String): CharArray {
        val chars = segment.toCharArray()
        // A single-character piece is XORed once more with a fixed constant before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x29).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The shift value cycles every seven characters and is combined with key by XOR.
            val shift = when (index % 7) {
                0 -> 113
                1 -> 73
                2 -> 35
                3 -> 60
                4 -> 42
                5 -> 81
                else -> 41
            }
            chars[index] = (chars[index].code xor (key xor shift)).toChar()
        }
        return String(chars).intern()
    }
}
