/*
 * Converts TextValue to and from kotlinx.serialization formats as a structure of two optional
 * elements: a text string and a nullable hint. Names come from the lazily built strings table,
 * which the descriptor reads when the object is created. Encoding delegates to TextValue.write,
 * and decoding tracks which elements arrived in seen1 so that TextValue's bitmask constructor can
 * fill in defaults for the rest.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object TextValueSerializer : GeneratedSerializer<TextValue> {
    /**
     * Seven keys are cycled by character position in unmask and combined with each segment's code.
     */
    private val xorKeys = intArrayOf(88, 108, 64, 56, 63, 6, 12)

    // Masked string table: two segments of length-prefixed chunks, each segment unmasked with its own code
    private val strings: Array<String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val res = mutableListOf<String>()
        var s = ""
        var len = 2
        var code = 32
        var secondSegment = false
        var o = 0
        while (true) {
            res.add(unmask(code, toChars(s.substring(o, o + len))))
            o += len
            if (o < s.length) {
                len = s[o].code
                o++
            } else if (!secondSegment) {
                s = ""
                len = 26
                code = 16
                o = 0
                secondSegment = true
            } else {
                break
            }
        }
        res.toTypedArray()
    }

    /**
     * Both elements are marked optional (true) because TextValue gives them defaults. Index 0 is
     * text and index 1 is hint, matching deserialize and childSerializers. Reading strings[4]
     * needs at least five table entries.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).apply {
        addElement(strings[1], true)
        addElement(strings[0], true)
    }

    override fun serialize(encoder: Encoder, value: TextValue) {
        val output = encoder.beginStructure(descriptor)
        TextValue.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TextValue {
    var seen1: Int = 0
    var local0: String? = null
    var local1: String? = null
    val structureDecoder = decoder.beginStructure(descriptor)
    // Sequential formats supply both elements in order, so seen1 gets every bit set and no
    // defaults apply.
    if (structureDecoder.decodeSequentially()) {
        local0 = structureDecoder.decodeStringElement(descriptor, 0)
        local1 = structureDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer())
        seen1 = Int.MAX_VALUE
    } else {
        mainLoop@ while (true) {
            // In indexed mode either element may be missing. For example, if only the hint
            // arrives, seen1 is 2 and the constructor keeps text as "".
            val next = structureDecoder.decodeElementIndex(descriptor)
            when (next) {
                0 -> {
                    local0 = structureDecoder.decodeStringElement(descriptor, 0)
                    seen1 = seen1 or 0x00000001
                }
                1 -> {
                    local1 = structureDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), local1)
                    seen1 = seen1 or 0x00000002
                }
                CompositeDecoder.DECODE_DONE -> break@mainLoop
                else -> throw UnknownFieldException(next)
            }
        }
    }
    structureDecoder.endStructure(descriptor)
    return TextValue(seen1, local0, local1, null)
    }

    /**
     * The nullable wrapper matches the hint element being decoded with
     * decodeNullableSerializableElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer().nullable)

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk is XORed once more before unmask, and longer chunks are unchanged.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0xc).toChar()
        return chars
    }

    private fun unmask(code: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            chars[idx] = (chars[idx].code xor (code xor xorKeys[idx % 7])).toChar()
        }
        return String(chars).intern()
    }
}
