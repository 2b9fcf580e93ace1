/*
 * Reads and writes Setting as a two-element structure: a boolean at index 0 and a string at index
 * 1. Writing delegates to Setting.writeSelf between beginStructure and endStructure. Reading
 * gathers the elements into locals, tracks which arrived in a bitmask, and hands both to Setting's
 * hidden seen1 constructor, which supplies defaults for missing ones. The string table holding the
 * serial name and element names is built first, because the descriptor reads it during
 * initialisation.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object SettingSerializer : GeneratedSerializer<Setting> {
    private val strings: Array<String?> = decodeStrings()

    /**
     * Element 0 takes its name from slot 3 and element 1 from slot 1. Both are optional, matching
     * the defaults in Setting. Index order must agree with childSerializers and deserialize.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[0]!!, this, 2).apply {
            addElement(strings[3]!!, true)
            addElement(strings[1]!!, true)
        }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            BooleanSerializer,
            StringSerializer
            )

    override fun serialize(encoder: Encoder, value: Setting) {
        val structure: CompositeEncoder = encoder.beginStructure(descriptor)
        Setting.writeSelf(value, structure, descriptor)
        structure.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Setting {
        val structure: CompositeDecoder = decoder.beginStructure(descriptor)
        var bitMask0 = 0
        // Starts false, so an absent element leaves the Setting default; the bitmask, not this
        // value, decides whether it is used.
        var local0: Boolean=false
        var local1: String? = null
        // In sequential mode the decoder promises both elements in order, so both are read
        // directly and the mask is set to all ones.
        if (structure.decodeSequentially()) {
            local0 = structure.decodeBooleanElement(descriptor, 0)
            local1 = structure.decodeStringElement(descriptor, 1)
            bitMask0 = Int.MAX_VALUE
        } else {
            while (true) {
                val index = structure.decodeElementIndex(descriptor)
                // DECODE_DONE ends the loop, and any index other than 0 or 1 raises
                // UnknownFieldException. A repeated index overwrites the earlier value.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        local0 = structure.decodeBooleanElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = structure.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        structure.endStructure(descriptor)
        // If element 1 never arrived, local1 stays null but bit 1 is clear, so the constructor
        // substitutes the default instead of casting null.
        return Setting(bitMask0, local0, local1, null)
    }

    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(6)
        // The two calls fill consecutive slots of the six-slot table, the second starting where
        // the first stopped.
        val next = decodeBlob("", 62, 64, table, 0)
        decodeBlob("", 7, 76, table, next)
        return table
    }

    // The first segment length is given; every later segment is prefixed by a length char
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength
        var offset = 0
        // Each pass stores one decoded segment, then reads the next length from the code of the
        // char that follows it and skips that char. It stops once the offset reaches the end and
        // returns the next free slot.
        while (true) {
            table[next++] = decodeSegment(key, blob.substring(offset, offset + length).toCharArray())
            offset += length
            if (offset >= blob.length) return next
            length = blob[offset].code
            offset++
        }
    }

    private fun decodeSegment(key: Int, chars: CharArray): String {
        // Single-char segments are XORed with 1 before the main loop.
        if (chars.size < 2) chars[0] = (chars[0].code xor 1).toChar()
        for (index in chars.indices) {
            // Mask cycles with period seven; e.g. index 13 gives 13 % 7 = 6, mask 1, so with key
            // 76 the char is XORed with 76 xor 1 = 77.
            val mask = when (index % 7) {
                0 -> 127
                1 -> 83
                2 -> 105
                3 -> 107
                4 -> 117
                5 -> 74
                else -> 1
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
