/*
 * Converts SaveInstallLocation to and from an encoded form through a one-element descriptor whose
 * names come from a string table decoded when the object loads. Serialization delegates to the
 * value's writeSelf, and deserialization reads the single String element and reports it through a
 * bit mask passed to the SaveInstallLocation constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.Hv
import c.b.d.PluginGeneratedSerialDescriptor

/** Serializer for [SaveInstallLocation] */
@Deprecated(
    "This synthesized declaration should not be used directly",
    ReplaceWith(""),
    DeprecationLevel.HIDDEN,
)
object ChSerializer : GeneratedSerializer<SaveInstallLocation> {
    /**
     * This is declared before descriptor so the table is filled when the descriptor asks for its
     * name and element name.
     */
    private val strings: Array<String> = loadStrings()

    /**
     * The element count of 1 matches the single addElement call, which gives that element index 0.
     */
    override val descriptor: c.b.b.SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[4],
        this,
        1,
    ).apply {
        addElement(strings[0], isOptional = false)
    }

    override fun serialize(encoder: Encoder, value: SaveInstallLocation) {
        val output = encoder.b(descriptor)
        // writeSelf writes into the structure returned by encoder.b, and output.a follows with the
        // same descriptor.
        SaveInstallLocation.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveInstallLocation {
        val guard = Environment.defaultValue()
        var seen1 = 0
        var seen2: String? = null
        val input = decoder.e(descriptor)
        val sequential = input.b()
        // On the sequential path the lone element is read directly, and Int.MAX_VALUE marks every
        // bit as seen.
        if (sequential) {
            seen2 = input.i(descriptor, 0)
            seen1 = Int.MAX_VALUE
        }
        if (!sequential || guard == null) {
            while (true) {
                val idx = input.b(descriptor)
                if (idx == -1) break
                // Index 0 is the only valid element; any other index except -1 throws
                // UnknownFieldException.
                if (idx != 0) {
                    throw UnknownFieldException(idx)
                }
                seen2 = input.i(descriptor, 0)
                // Bit 1 records that element 0 arrived; if it never appears, seen1 stays 0 and
                // seen2 stays null.
                seen1 = seen1 or 1
                // With guard null the loop reads at most one element and then leaves.
                if (guard == null) break
            }
        }
        input.a(descriptor)
        // The mask, the value and a null for the last parameter go to the constructor.
        return SaveInstallLocation(seen1, seen2, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The single entry lines up with element 0.
        return arrayOf(Hv.b)
    }

    // Decodes the two encoded tables of length-prefixed string constants.
    private fun loadStrings(): Array<String> {
        // Five slots, filled in decoding order; the cast below assumes the tables produce exactly
        // five chunks.
        val result = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var key = 101
        var size = 8
        var pos = 0
        var secondBlob = false
        while (true) {
            result[count++] = decodeChars(key, prepareChars(blob.substring(pos, pos + size)))
            pos += size
            if (pos < blob.length) {
                // Each chunk after the first carries its length as the code of the preceding
                // character.
                size = blob[pos].code
                pos++
                continue
            }
            if (secondBlob) break
            // Switching to the second table resets the position and installs that table's key and
            // first-chunk length.
            blob = ""
            key = 71
            size = 7
            pos = 0
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-character chunks are pre-XORed, here with 0x20.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats with period seven; it is combined with key, and the result is XORed
            // into each character.
            val mask = when (index % 7) {
                0 -> 123
                1 -> 61
                2 -> 15
                3 -> 14
                4 -> 88
                5 -> 39
                else -> 32
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
