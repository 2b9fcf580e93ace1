/*
 * Serializer for TextValue, whose single string field sits at index 0. serialize calls encoder.b
 * with the descriptor, has TextValue.write$Self fill the result, and then calls a on it.
 * deserialize takes field 0 either in one up-front read or through an index loop, tracks which
 * fields were seen in a bit mask, and builds TextValue from the mask and text. The descriptor uses
 * entries 4 and 0 of a string table that buildStrings decodes once.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

/**
 * HIDDEN deprecation hides this object from Kotlin source callers.
 */
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
object TextValueSerializer : HJ<TextValue> {
    /**
     * Declared before descriptor, so the table is ready when the descriptor is built.
     */
    private val strings: Array<String> = buildStrings()

    override val descriptor: GB = H5(strings[4], this, 1).apply { a(strings[0], false) }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(Il.b)

    override fun serialize(encoder: Hf, value: TextValue) {
        val output = encoder.b(descriptor)
        TextValue.`write$Self`(self = value, output = output, serialDesc = descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): TextValue {
        // guard only steers the control flow between sequential and indexed decoding
        val guard = decodedStrings
        var seenMask = 0
        var text: String? = null
        val input = decoder.e(descriptor)
        while (true) {
            if (input.b()) {
                text = input.i(descriptor, 0)
                // The up-front path marks every bit seen, not only bit 1.
                seenMask = Int.MAX_VALUE
                // A null guard ends decoding after the up-front read; otherwise the index loop
                // still runs.
                if (guard == null) break
            }
            while (true) {
                val index = input.b(descriptor)
                // Index -1 stops the loop and index 0 stores the text and sets bit 1. Any other
                // index throws bo with that index.
                when (index) {
                    -1 -> break
                    0 -> {
                        text = input.i(descriptor, 0)
                        seenMask = seenMask or 1
                        // With a non-null guard one index-0 read leaves the loop; with a null
                        // guard reading continues until -1.
                        if (guard != null) break
                    }
                    else -> throw bo(index)
                }
            }
            break
        }
        // Always runs after the reads and before construction, unless an unknown index threw.
        input.a(descriptor)
        // text is null if field 0 never arrived.
        return TextValue(seen1 = seenMask, text = text, serializationConstructorMarker = null)
    }

    // Decodes the string table used by this serializer.
    private fun buildStrings(): Array<String> {
        // Five slots. The first source starts with key 34 and length 8, and the second with key 74
        // and length 7. Each later length is read from the character after a segment.
        val result = Array<String>(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var segmentLength = 8
        var position = -1
        outer@ while (true) {
            var key = 34
            position++
            var segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
            var stage = -1
            while (true) {
                val decoded = decrypt(key = key, chars = toChars(value = segment))
                if (stage == 0) {
                    result[count++] = decoded
                    position += segmentLength
                    if (position < length) segmentLength = encoded[position].code else break@outer
                } else {
                    result[count++] = decoded
                    position += segmentLength
                    if (position < length) {
                        segmentLength = encoded[position].code
                        continue@outer
                    }
                    encoded = ""
                    length = encoded.length
                    segmentLength = 7
                    position = -1
                }
                key = 74
                position++
                segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
                stage = 0
            }
        }
        return result
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only one-character segments receive this extra XOR with 0x3c.
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every seven indices. Index 4 gets mask 82, so with key 34 the
            // character is XORed with 34 xor 82 = 112.
            val mask = when (index % 7) {
                0 -> 28
                1 -> 11
                2 -> 49
                3 -> 47
                4 -> 82
                5 -> 40
                else -> 60
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
