/*
 * Encodes TextPair as a structure of two elements, title at index 0 and subtitle at index 1, under
 * a descriptor built in init from a decoded string table. Encoding opens a structure on the
 * encoder, lets TextPair.write emit the fields, then closes it with a(descriptor). Decoding opens
 * a structure, collects the fields and a presence mask, closes it, and passes both to TextPair's
 * mask constructor, which falls back to defaults for absent fields.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN,
)
object TextPairSerializer : Ju<TextPair> {
    private val strings: Array<String> = decodeAll()

    override val descriptor: Im

    init {
        // Passes this and an element count of 2, matching the two a calls that follow, and both
        // entries pass true.
        val builder = JQ(strings[3], this, 2)
        builder.a(strings[0], true)
        builder.a(strings[5], true)
        descriptor = builder
    }

    override fun serialize(encoder: I1, value: TextPair) {
        encoder.b(descriptor).run {
            // Because write may skip default-valued fields, decoding has to accept either field
            // being absent.
            TextPair.write(value, this, descriptor)
            a(descriptor)
        }
    }

    override fun deserialize(decoder: IZ): TextPair {
        val guards = Guards.current()
        var title: String? = null
        var subtitle: String? = null
        var flag1: Int = 0
        decoder.e(descriptor).run {
            do {
                // When b() returns true, both fields are read at fixed indices 0 and 1 and flag1
                // becomes Int.MAX_VALUE, setting every presence bit. With a non-null guard, the
                // element loop is then skipped.
                if (b()) {
                    title = i(descriptor, 0)
                    subtitle = b(descriptor, 1, J7.b) as String?
                    flag1 = Int.MAX_VALUE
                    if (guards != null) break
                }
                while (true) {
                    // Otherwise b(descriptor) yields the next element index and -1 ends the loop.
                    // Each field read sets its bit, so title alone gives flag1 = 1 and both fields
                    // give 3.
                    when (val index: Int = b(descriptor)) {
                        -1 -> break
                        0 -> {
                            title = i(descriptor, 0)
                            flag1 = flag1 or 1
                            if (guards != null) continue
                        }

                        // Index 1 falls through to the subtitle read below, which passes the
                        // previous subtitle as its last argument. Any index other than -1, 0 or 1
                        // throws bo with that index.
                        1 -> {}

                        else -> throw bo(index)
                    }
                    subtitle = b(descriptor, 1, J7.b, subtitle) as String?
                    flag1 = flag1 or 2
                    if (guards == null) break
                }
            } while (false)
            // The structure is closed after the reads on either path.
            a(descriptor)
        }
        // Fields whose bits are unset are replaced by defaults inside the constructor, whatever
        // was read for them.
        return TextPair(flag1, title, subtitle, null)
    }

    override fun a(): Array<H5<*>> {
        // Lists element serializers in index order: J7.b for the title, and Ii.a applied to J7.b
        // for the subtitle, which TextPair declares as String?.
        return arrayOf(J7.b, Ii.a(J7.b))
    }

    // Decodes the string table, stored as two blocks of length-prefixed chunks
    private fun decodeAll(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var segment = ""
        var length = segment.length
        var chunk = 4
        var key = 80
        var index = -1
        var lastSegment = false
        // The chunk walk starts with lengths 4 then 7 and keys 80 then 78, filling six slots.
        while (true) {
            index++
            result[count++] = decodeString(key, decodeChars(segment.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = segment[index].code
                continue
            }
            if (lastSegment) break
            segment = ""
            length = segment.length
            chunk = 7
            key = 78
            index = -1
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-char chunks get an extra xor with 0x1c.
            chars[0] = (chars[0].code xor 0x1c).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 80, position 3 is xored with 80 xor 119 = 39.
            val mask = when (i % 7) {
                0 -> 11
                1 -> 80
                2 -> 8
                3 -> 119
                4 -> 78
                5 -> 18
                else -> 28
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
