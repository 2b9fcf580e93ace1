/*
 * Converts SaveSettingsRequest to and from an encoded form through a one-element descriptor, with
 * names looked up in a string table decoded at object load. The single element is a Config handled
 * by ConfigSerializer. Deserialization tracks whether it arrived in a bit mask handed to the
 * SaveSettingsRequest constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

/** Serializer for [SaveSettingsRequest] */
@Deprecated(
    "This synthesized declaration should not be used directly",
    ReplaceWith(""),
    DeprecationLevel.HIDDEN,
)
object CiSerializer : GeneratedSerializer<SaveSettingsRequest> {
    /**
     * Initialized first, because the descriptor reads strings[1] and strings[3] from it.
     */
    private val strings: Array<String> = loadStrings()

    /**
     * Element count 1 matches the one addElement call, so that element has index 0.
     */
    override val descriptor: c.b.b.SerialDescriptor = PluginGeneratedSerialDescriptor(
        strings[1],
        this,
        1,
    ).apply {
        addElement(strings[3], isOptional = false)
    }

    override fun serialize(encoder: Encoder, value: SaveSettingsRequest) {
        val output = encoder.b(descriptor)
        // The value's writeSelf fills the structure that encoder.b returned, and output.a is
        // called afterwards with the same descriptor.
        SaveSettingsRequest.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveSettingsRequest {
        var seen1 = 0
        val guard = Environment.defaultValue()
        var seen2: Config? = null
        val input = decoder.e(descriptor)
        // If input.b() is true, the Config is read straight away and seen1 is set to
        // Int.MAX_VALUE.
        val sequential = input.b()
        if (sequential) {
            seen2 = input.a(descriptor, 0, ConfigSerializer) as Config?
            seen1 = Int.MAX_VALUE
        }
        if (!sequential || guard == null) {
            while (true) {
                val idx = input.b(descriptor)
                if (idx == -1) break
                // Only index 0 is accepted here; anything else but -1 raises
                // UnknownFieldException.
                if (idx != 0) {
                    throw UnknownFieldException(idx)
                }
                // The previous seen2 is passed in, so a second occurrence of element 0 receives
                // the Config decoded earlier.
                seen2 = input.a(descriptor, 0, ConfigSerializer, seen2) as Config?
                seen1 = seen1 or 1
                // When guard is null, the loop ends after the first element it reads.
                if (guard == null) break
            }
        }
        input.a(descriptor)
        // seen1 is 1 if the Config was read in the loop, 0 if it never appeared, and the trailing
        // null fills the last constructor parameter.
        return SaveSettingsRequest(seen1, seen2, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // ConfigSerializer sits at index 0, matching the descriptor's only element.
        return arrayOf(ConfigSerializer)
    }

    // Decodes the two encoded tables of length-prefixed string constants.
    private fun loadStrings(): Array<String> {
        // Five slots; every chunk from both tables must fill exactly one of them for the cast to
        // hold.
        val result = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var key = 79
        var size = 5
        var pos = 0
        var secondBlob = false
        while (true) {
            result[count++] = decodeChars(key, prepareChars(blob.substring(pos, pos + size)))
            pos += size
            if (pos < blob.length) {
                // After the first chunk, the character code in front of each chunk gives its
                // length.
                size = blob[pos].code
                pos++
                continue
            }
            if (secondBlob) break
            // Once the first table runs out, the second table is decoded with key and first-chunk
            // length of its own, and the loop then ends.
            blob = ""
            key = 46
            size = 8
            pos = 0
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk is XORed with 0x3a before decodeChars runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The per-position mask cycles every seven characters and is XORed with key before
            // being applied.
            val mask = when (index % 7) {
                0 -> 1
                1 -> 108
                2 -> 77
                3 -> 89
                4 -> 16
                5 -> 127
                else -> 58
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
