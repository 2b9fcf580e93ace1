/*
 * Converts SaveChannelSettings to and from an encoded form using a three-element descriptor. The
 * descriptor's names come from a string table that is built once, when the object loads.
 * Serialization hands the value's own writeSelf the structure returned by the encoder.
 * Deserialization reads elements by index, records which ones were seen in a bit mask, and passes
 * that mask to the SaveChannelSettings constructor. Element positions 0, 1 and 2 stay aligned
 * across the descriptor, deserialize and childSerializers.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.Hv
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

/** Serializer for [SaveChannelSettings] */
@Deprecated(
    "This synthesized declaration should not be used directly",
    ReplaceWith(""),
    DeprecationLevel.HIDDEN,
)
object CgSerializer : GeneratedSerializer<SaveChannelSettings> {
    /**
     * This must be initialized before descriptor, because the descriptor reads element names from
     * it, and property initializers run in declaration order.
     */
    private val strings: Array<String> = loadStrings()

    /**
     * The third argument, 3, is the element count and matches the three addElement calls; each
     * element's index is its position in that call order.
     */
    override val descriptor: c.b.b.SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[5],
        this,
        3,
    ).apply {
        addElement(strings[6], isOptional = false)
        addElement(strings[0], isOptional = false)
        addElement(strings[3], isOptional = false)
    }

    override fun serialize(encoder: Encoder, value: SaveChannelSettings) {
        val output = encoder.b(descriptor)
        // writeSelf runs between encoder.b and output.a, and both of those are called with this
        // same descriptor.
        SaveChannelSettings.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveChannelSettings {
        var seen1 = 0
        val guard = Environment.defaultValue()
        var seen2: String? = null
        var seen3: String? = null
        var seen4: JsonObject? = null
        val input = decoder.e(descriptor)
        // When input.b() returns true, all three elements are read in fixed order and seen1
        // becomes Int.MAX_VALUE, which sets every bit at once.
        val sequential = input.b()
        if (sequential) {
            seen2 = input.i(descriptor, 0)
            seen3 = input.i(descriptor, 1)
            seen4 = input.a(descriptor, 2, JsonObjectSerializer) as JsonObject?
            seen1 = Int.MAX_VALUE
        }
        if (!sequential || guard == null) {
            while (true) {
                val idx = input.b(descriptor)
                if (idx == -1) break
                // Any index other than -1 that falls outside 0..2 aborts decoding with
                // UnknownFieldException.
                if ((idx != 0) && (idx != 1) && (idx != 2)) {
                    throw UnknownFieldException(idx)
                }
                if (idx == 0) {
                    seen2 = input.i(descriptor, 0)
                    // Each element sets its own bit (1, 2 or 4), so reading only elements 0 and 2
                    // gives seen1 = 1 or 4 = 5.
                    seen1 = seen1 or 1
                    if (guard != null) continue
                }
                if (idx == 0 || idx == 1) {
                    seen3 = input.i(descriptor, 1)
                    seen1 = seen1 or 2
                    if (guard != null) continue
                }
                // The earlier seen4 is passed along with the index, so a repeated element 2 is
                // handed the value already read.
                seen4 = input.a(descriptor, 2, JsonObjectSerializer, seen4) as JsonObject?
                seen1 = seen1 or 4
                if (guard == null) break
            }
        }
        input.a(descriptor)
        // The trailing null fills the constructor's last parameter.
        return SaveChannelSettings(seen1, seen2, seen3, seen4, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // There is one serializer per element, in index order: Hv.b for the two String elements
        // and JsonObjectSerializer for the third.
        return arrayOf(Hv.b, Hv.b, JsonObjectSerializer)
    }

    // Decodes the two encoded tables of length-prefixed string constants.
    private fun loadStrings(): Array<String> {
        // There are seven slots, one per decoded chunk; the unchecked cast at the end holds only
        // if both tables together yield exactly seven chunks.
        val result = arrayOfNulls<String>(7)
        var count = 0
        var blob = ""
        var key = 92
        var size = 7
        var pos = 0
        var secondBlob = false
        while (true) {
            result[count++] = decodeChars(key, prepareChars(blob.substring(pos, pos + size)))
            pos += size
            if (pos < blob.length) {
                // The first chunk's length comes from size; every later chunk is preceded by one
                // character whose code gives its length.
                size = blob[pos].code
                pos++
                continue
            }
            if (secondBlob) break
            // Once the first table is used up, the loop restarts on the second table with its own
            // key and first-chunk length, and it stops after that table.
            blob = ""
            key = 8
            size = 19
            pos = 0
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A chunk of a single character gets an extra XOR with 0x4d before the shared pass in
        // decodeChars.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every seven characters, so index 7 reuses the mask of index 0; each
            // character is XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 43
                1 -> 77
                2 -> 83
                3 -> 66
                4 -> 120
                5 -> 125
                else -> 77
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
