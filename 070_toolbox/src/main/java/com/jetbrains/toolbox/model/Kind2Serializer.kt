/*
 * Writes a Kind2 value as its ordinal through an enum-style descriptor and reads it back by
 * indexing Kind2.values() with the decoded integer. The descriptor's name and its one element name
 * come from the strings table. That table is filled once, when the object initializes, by unpack,
 * xorChars and decrypt.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H8
import c.b.d.HL

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object Kind2Serializer : HL<Kind2> {
    private val strings = arrayOfNulls<String>(5).also {
        // unpack returns the next free slot, so the second call appends after the first.
        val count = unpack("", 7, 87, it, 0)
        unpack("", 3, 10, it, count)
    }

    /**
     * Declared after strings so the table is already filled when the descriptor reads from it.
     */
    override val descriptor: GD = H8(strings[1]!!, 1).also {
        it.a(strings[3]!!, false)
    }

    override fun serialize(encoder: Hh, value: Kind2) {
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Hf): Kind2 {
        // The ordinal ties the encoded data to the declaration order of Kind2, so reordering its
        // constants changes what stored numbers mean.
        return Kind2.values()[decoder.d(descriptor)]
    }

    override fun a(): Array<Gl<*>> = emptyArray()

}

// Splits a block into length-prefixed pieces (the first length is passed in) and decodes them into out from start on
private fun unpack(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var pos = 0
    var length = firstLength
    while (true) {
        out[count++] = decrypt(key, xorChars(block.substring(pos, pos + length)))
        pos += length
        if (pos >= block.length) return count
        // After the first piece, each piece is preceded by one char whose code is its length.
        length = block[pos].toInt()
        pos++
    }
}

private fun xorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].toInt() xor 0x5b).toChar()
    return cs
}

private fun decrypt(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        // The mask repeats every 7 chars and is combined with key before the xor.
        val mask = when (index % 7) {
            0 -> 0x1f
            1 -> 0x2b
            2 -> 0x60
            3 -> 0x7c
            4 -> 0x76
            5 -> 0x1f
            else -> 0x5b
        }
        cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
