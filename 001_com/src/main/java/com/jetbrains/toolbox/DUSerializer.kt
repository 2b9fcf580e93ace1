/*
 * Serializes and deserializes SingleKey, which has one element at index 0. The init block fills a
 * five-entry string table by XOR-decoding length-prefixed chunks, then builds the descriptor from
 * two of those entries. serialize and deserialize pass that same descriptor to every encoder and
 * decoder call, so init must finish before either of them runs.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object DUSerializer : HJ<SingleKey> {
    /**
     * Assigned in init from strings[4] plus one a(strings[3], false) call. deserialize accepts
     * only element index 0, which matches that single call.
     */
    override val descriptor: GB

    private val strings: Array<String>

    init {
        // Decodes the string constants, the second part uses another key
        val strs = Array(5) { "" }
        var i = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 5
        var position = -1
        var key = 117
        var secondPart = false
        while (true) {
            // position starts at -1, so the first increment lands on 0. After each chunk, the char
            // at position holds the next chunk's length, and the next increment skips that char.
            // Example: with a first length of 5 and a stored length of 3, the loop reads [0,5),
            // takes the length from index 5, then reads [6,9).
            position++
            strs[i++] = decodeChars(key, toMaskedChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            // The end of the first segment switches to the second, and the end of the second stops
            // the loop, so strs gets one entry per chunk across both segments.
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = 11
            position = -1
            key = 78
            secondPart = true
        }
        strings = strs
        // This must come after strings is assigned, because the descriptor reads entries 4 and 3.
        descriptor = H5(strings[4], this, 1).apply {
            a(strings[3], false)
        }
    }

    /**
     * The field writes in SingleKey.write sit between obtaining output through b(descriptor) and
     * calling a(descriptor) on that same output.
     */
    override fun serialize(encoder: Hf, obj: SingleKey) {
        val output: Hb = encoder.b(descriptor)
        SingleKey.write(obj, output, descriptor)
        output.a(descriptor)
    }

    /**
     * When the first b() check is true, field 0 is read once and the element loop runs only if
     * Guard.stringCache is non-null. Otherwise indices are read until -1, and a non-null guard
     * stops after the first element.
     */
    override fun deserialize(decoder: Hd): SingleKey {
        val guard = Guard.stringCache
        var seen = 0
        var value: String? = null
        val input: G9 = decoder.e(descriptor)
        var decodedSequentially = false
        if (input.b()) {
            value = input.i(descriptor, 0)
            // Int.MAX_VALUE sets every bit, while the loop path sets only the 1 bit.
            seen = Int.MAX_VALUE
            decodedSequentially = guard == null
        }
        if (!decodedSequentially) {
            while (true) {
                val index = input.b(descriptor)
                if (index == -1) {
                    break
                }
                if (index != 0) {
                    // Any index other than 0 or -1 throws bo(index) before a value is read.
                    throw bo(index)
                }
                value = input.i(descriptor, 0)
                seen = seen or 1
                if (guard != null) {
                    break
                }
            }
        }
        input.a(descriptor)
        // If the loop meets -1 at once, seen is 0 and value is null.
        return SingleKey(seen, value, null)
    }

    /**
     * Lists one entry per element in index order; here only Il, for index 0.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(Il)
    }

    /**
     * Single-character chunks get an extra XOR with 0x7c before decodeChars, and longer chunks
     * pass through unchanged.
     */
    private fun toMaskedChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) chars[0] =
            (chars[0].code xor 0x7c).toChar()
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask: Int = when (i % 7) {
                0 -> 64
                1 -> 30
                2 -> 4
                3 -> 4
                4 -> 83
                5 -> 75
                else -> 124
            }
            // Each char is XORed with key xor mask, and the mask cycles every 7 positions. With
            // key 117 at i = 0, that gives 117 xor 64 = 53, and i = 7 reuses 64.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
