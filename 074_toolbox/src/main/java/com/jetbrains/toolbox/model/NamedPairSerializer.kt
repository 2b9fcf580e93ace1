/*
 * Turns NamedPair values into and out of a two-element form described by one descriptor built at
 * load time. serialize gets a composite from encoder.b, lets NamedPair.write emit both strings
 * into it, then calls a on it with the same descriptor. deserialize reads the elements either
 * directly or one index at a time, recording each read as a bit in a mask. It passes that mask to
 * NamedPair's synthetic constructor, which throws unless both bits are set.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object NamedPairSerializer : Ju<NamedPair> {
    override val descriptor: Im
    init {
        val strings: Array<String> = decodeStrings()
        // The count 2 matches the two a(...) entries and the element indexes 0 and 1 used by write
        // and deserialize.
        descriptor = JQ(strings[5], this, 2).apply {
            a(strings[0], false)
            a(strings[2], false)
        }
    }

    override fun serialize(encoder: I1, value: NamedPair) {
        val desc = descriptor
        val composite = encoder.b(desc)
        NamedPair.write(value, composite, desc)
        // Called only after write, so both fields are emitted before a receives the descriptor.
        composite.a(desc)
    }

    override fun deserialize(decoder: IZ): NamedPair {
        val desc = descriptor
        val settings = Item.baseSettings()
        var index = 0
        var faBuilder: String? = null
        var sbBuilder: String? = null
        val input = decoder.e(desc)
        // The settings array being null or not decides how the element loop goes on
        var decodeByIndex = true
        // On this direct path both strings are read by index, and Int.MAX_VALUE has every low bit
        // set, so the constructor's presence checks all pass.
        if (input.b()) {
            faBuilder = input.i(desc, 0)
            sbBuilder = input.i(desc, 1)
            index = Int.MAX_VALUE
            if (settings != null) {
                decodeByIndex = false
            }
        }
        // When settings is null this loop still runs after a direct read; any re-read only ORs
        // bits that Int.MAX_VALUE already has.
        if (decodeByIndex) {
            loop@ while (true) {
                val elementIndex = input.b(desc)
                // Index -1 ends the loop, and any index other than -1, 0 or 1 throws bo carrying
                // that index.
                when (elementIndex) {
                    -1 -> break@loop
                    0 -> {
                        faBuilder = input.i(desc, 0)
                        index = index or 0b1
                        // With settings non-null each pass reads one element and the loop goes on
                        // until -1. With settings null, index 0 falls through to read element 1
                        // too. For example, arriving index 0 then yields both strings and index =
                        // 0b11 = 3.
                        if (settings != null)
                            continue@loop
                    }
                    1 -> {}
                    else -> throw bo(elementIndex)
                }
                sbBuilder = input.i(desc, 1)
                index = index or 0b10
                // With settings null the loop stops after element 1, so at most one pass runs.
                if (settings == null)
                    break@loop
            }
        }
        // Called after the loop and before building, pairing with the e(desc) call that produced
        // input.
        input.a(desc)
        // If element 1 never arrived, index lacks 0b10 and the constructor throws bn instead of
        // returning a pair.
        return NamedPair(index, faBuilder, sbBuilder, null)
    }

    override fun a(): Array<H5<*>> {
        // One J7.b per element, in the same order as the descriptor entries.
        return arrayOf(J7.b, J7.b)
    }

    // Decodes the string table from two sources made of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = 3
        var position = -1
        var key = 61
        var secondSource = false
        while (true) {
            // Same chunk walk as NamedPair's table, here with seven entries instead of six: the
            // first source starts with 3-character chunks and key 61, the second with 7 and key
            // 34.
            position++
            table[count++] = decode(key, toChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = source[position].code
                continue
            }
            if (secondSource) break
            source = ""
            length = source.length
            chunkLength = 7
            position = -1
            key = 34
            secondSource = true
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks are XORed with 0x65 before decode.
            chars[0] = (chars[0].code xor 0x65).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 118
                1 -> 76
                2 -> 75
                3 -> 26
                4 -> 49
                5 -> 49
                else -> 101
            }
            // With key 61, index 0 uses 61 xor 118 = 75 and index 7 wraps back to the same mask.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
