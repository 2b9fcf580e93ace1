/*
 * Maps Kind to and from its ordinal, written as a single int, against a nine-entry descriptor. The
 * descriptor's name and entries come from a string table decoded once on initialization. Serialize
 * writes value.ordinal, and deserialize reads an int back and indexes Kind.values(). The numbering
 * is therefore the enum's declaration order.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H8
import c.b.d.HL
import c.b.d.HM

object KindSerializer : HL<Kind> {
    // Names are stored encoded: each block is a run of segments, every segment after
    // the first one prefixed by its length as a single char.
    private val strings: Array<String> = run {
        // There are thirteen slots, filled by two blocks where the second starts at the index
        // returned by the first. The cast below relies on every slot being filled.
        val decoded = arrayOfNulls<String>(13)
        val count = decodeBlock(decoded, 0, "", 2, 96)
        decodeBlock(decoded, count, "", 2, 77)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    /**
     * Entries are added in this call order, not in string-table order, and the descriptor is
     * created with a count of nine.
     */
    override val descriptor: GD = H8(strings[9], 9).also { builder ->
        builder.a(strings[1], false)
        builder.a(strings[0], false)
        builder.a(strings[7], false)
        builder.a(strings[8], false)
        builder.a(strings[4], false)
        builder.a(strings[12], false)
        builder.a(strings[11], false)
        builder.a(strings[5], false)
        builder.a(strings[10], false)
    }

    override fun serialize(encoder: Hh, value: Kind) {
        // Only the ordinal is written, so reordering Kind's constants changes what previously
        // written ints mean.
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Hf): Kind {
        val desc = descriptor
        // An int outside 0 until Kind.values().size throws ArrayIndexOutOfBoundsException.
        return Kind.values()[decoder.d(desc)]
    }

    override fun a(): Array<Gl<*>> {
        // This returns an empty array, since no nested values are written or read.
        return arrayOf()
    }

    /**
     * The segment layout is the same: the first segment has firstLength chars, and each later one
     * is preceded by a char whose code is its length.
     */
    private fun decodeBlock(out: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            out[count++] = decode(key, splitChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return count
            }
            length = data[pos].code
            pos++
        }
    }

    private fun splitChars(`in`: String): CharArray {
        var chars = `in`.toCharArray()
        if (chars.size < 2) {
            // Only single-char segments get this extra xor.
            chars[0] = (chars[0].code xor 0xb).toChar()
        }
        return chars
    }

    private fun decode(n: Int, str: CharArray): String {
        var i = 0
        while (i < str.size) {
            // The key is xored with a value chosen by position mod 7, giving a seven-char cycle.
            str[i] = (str[i].code xor
                    (n xor
                            when (i % 7) {
                                0 -> 89
                                1 -> 113
                                2 -> 28
                                3 -> 21
                                4 -> 114
                                5 -> 10
                                else -> 11
                            })).toChar()
            i++
        }
        return String(str).intern()
    }
}
