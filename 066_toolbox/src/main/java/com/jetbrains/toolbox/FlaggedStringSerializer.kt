/*
 * Converts FlaggedValue to and from an encoded form through a two-element descriptor, whose
 * element 0 goes through dec.i and element 1 through dec.a. deserialize calls decoder.e with the
 * descriptor and fills two locals, either in one sequential pass or by element indices. It records
 * which elements arrived as bits in seen0 and hands that mask to the FlaggedValue constructor.
 * serialize leaves field writing to FlaggedValue.writeSelf, called between encoder.b and rd.a.
 * stringTable is declared above descriptor, so it is filled first and descriptor can read names
 * from it.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object FlaggedStringSerializer : HJ<FlaggedValue> {

    override fun deserialize(decoder: Hd): FlaggedValue {
        // The table is used only as a switch for the loop below: when it is null, each index
        // branch continues the loop, and when it is set, the loop ends after the first index
        // branch runs.
        val actualStringTable = SerializableBase.getDecodedStrings()
        var seen0 = 0
        val dec = decoder.e(descriptor)
        var local0: String? = null
        var local1 = false
        // When dec.b() is true, both elements are read once in declared order and no index is
        // requested.
        val sequential = dec.b()
        if (sequential) {
            local0 = dec.i(descriptor, 0)
            local1 = dec.a(descriptor, 1)
            // Int.MAX_VALUE sets every bit, so the constructor treats both fields as present.
            seen0 = Int.MAX_VALUE
        }
        // After a sequential read the element loop only runs while the flag is set
        if (!sequential || actualStringTable != null) {
            loop@ while (true) {
                // -1 ends the loop, 0 and 1 select an element, and any other index throws bo(idx).
                val idx = dec.b(descriptor)
                when (idx) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        local0 = dec.i(descriptor, 0)
                        // Element 0 sets bit 0x1 and element 1 sets bit 0x2, so reading only
                        // element 1 leaves seen0 at 2.
                        seen0 = seen0 or 0x1
                        // With a non-null table, element 1 is read straight after element 0 and
                        // the loop ends, which leaves seen0 at 0x1 or 0x2, that is 3.
                        if (actualStringTable == null) continue@loop
                        local1 = dec.a(descriptor, 1)
                        seen0 = seen0 or 0x2
                        break@loop
                    }
                    1 -> {
                        local1 = dec.a(descriptor, 1)
                        seen0 = seen0 or 0x2
                        if (actualStringTable == null) continue@loop
                        break@loop
                    }
                    else -> throw bo(idx)
                }
            }
        }
        // dec.a(descriptor) runs on every normal exit, whether the read was sequential or by
        // index.
        dec.a(descriptor)
        return FlaggedValue(seen0, local0, local1, null)
    }

    // Names are stored scrambled and unpacked chunk by chunk when the object is created
    private val stringTable = unpackStrings()

    /**
     * H5 gets the name stringTable[0], this serializer and a count of 2, which matches the two a
     * calls in apply.
     */
    override val descriptor: GB = H5(
        stringTable[0], this, 2
    ).apply {
        a(stringTable[1], false)
        a(stringTable[3], false)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun a(): Array<Gj<*>> {
        // The order matches element indices 0 and 1.
        return arrayOf(Il.b, HD.b)
    }

    override fun serialize(encoder: Hf, value: FlaggedValue) {
        val rd = encoder.b(descriptor)
        FlaggedValue.writeSelf(value, rd, descriptor)
        rd.a(descriptor)
    }

    /**
     * Fills six slots from two packed sources. Each source starts with a fixed chunk length (26,
     * then 5), and the character after each chunk gives the next chunk's length. With the first
     * source, pos goes from -1 to 0 and substring(0, 26) is taken. pos then becomes 26,
     * packed[26].code becomes the next length, and the next pos++ moves to 27, which skips that
     * length character.
     */
    private fun unpackStrings(): Array<String> {
        val table = Array(6) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 26
        var pos = -1
        var key = 109
        var secondPart = false
        while (true) {
            pos++
            table[count++] = unscramble(key, prepare(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
                continue
            }
            if (secondPart) return table
            packed = ""
            length = packed.length
            chunk = 5
            pos = -1
            key = 87
            secondPart = true
        }
    }

    /**
     * Only one-character chunks get an extra xor with 0x4e before unscramble runs; longer chunks
     * pass through unchanged.
     */
    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
        }
        return chars
    }

    /**
     * Each character is xored with key xor a mask that repeats every 7 positions. For example,
     * index 8 uses 8 % 7 = 1 and mask 64, so with key 109 the character is xored with 45.
     */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 94
                1 -> 64
                2 -> 85
                3 -> 13
                4 -> 106
                5 -> 34
                else -> 78
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern makes equal names share one String instance.
        return String(chars).intern()
    }
}
