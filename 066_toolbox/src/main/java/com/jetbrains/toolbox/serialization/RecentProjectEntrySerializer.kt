/*
 * Converts RecentProjectEntry to and from seven indexed elements through a shared descriptor whose
 * labels come from a decoded string table. Writing hands all fields to
 * RecentProjectEntry.writeSelf. Reading collects each element into a local, either in one fixed
 * pass or index by index, and records which indices arrived in a bit mask. It then builds the
 * entry from the mask and the values.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HW
import c.b.d.Hj
import c.b.d.Il

public object RecentProjectEntrySerializer: HJ<RecentProjectEntry> {
    private val strings: Array<String> = decodeStrings()

    /**
     * Seven labels follow the name, one for each index 0–6 that deserialize handles, taken out of
     * table order.
     */
    public override val descriptor: GB = H5(strings[5], this, 7).apply {
        a(strings[1], false)
        a(strings[7], false)
        a(strings[2], false)
        a(strings[3], false)
        a(strings[10], false)
        a(strings[8], false)
        a(strings[0], false)
    }

    override fun serialize(encoder: Hf, value: RecentProjectEntry) {
        val desc = descriptor
        // writeSelf runs between encoder.b and output.a, and all three calls receive the same
        // descriptor.
        val output: Hb = encoder.b(desc)
        RecentProjectEntry.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Hd): RecentProjectEntry {
        val desc = descriptor
        // Bit mask of the elements that were read.
        var seen = 0
        var firstText: String? = null
        var secondText: String? = null
        var flag = false
        var thirdText: String? = null
        var number = 0L
        var entries: List<Any?>? = null
        var lastText: String? = null
        val input: G9 = decoder.e(desc)
        // When b() is true, all seven values are fetched once in index order, and Int.MAX_VALUE
        // sets every bit of seen.
        if (input.b()) {
            firstText = input.i(desc, 0)
            secondText = input.i(desc, 1)
            flag = input.a(desc, 2)
            thirdText = input.i(desc, 3)
            number = input.f(desc, 4)
            entries = input.a(desc, 5, Hj(EntrySerializer))
            lastText = input.i(desc, 6)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Otherwise indices arrive one at a time until -1, and each sets its own bit:
                // indices 0, 2 and 4 give 1 or 4 or 0x10 = 0x15, and any index outside 0–6 throws.
                when (val index = input.b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        firstText = input.i(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        secondText = input.i(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        flag = input.a(desc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        thirdText = input.i(desc, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        number = input.f(desc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        // The earlier list is passed back in, so a repeated index 5 is handed the
                        // previous entries.
                        entries = input.a(desc, 5, Hj(EntrySerializer), entries)
                        seen = seen or 0x20
                    }
                    6 -> {
                        lastText = input.i(desc, 6)
                        seen = seen or 0x40
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Runs after either branch, before the entry is built; elements that never arrived keep
        // null, false or 0.
        input.a(desc)
        return RecentProjectEntry(seen, firstText, secondText, flag, thirdText, number, entries, lastText, null)
    }

    /**
     * Seven serializers in index order; index 5 uses the same Hj(EntrySerializer) as deserialize.
     */
    override fun a(): Array<Gj<*>> = arrayOf(
        Il,
        Il,
        HD,
        Il,
        HW,
        Hj(EntrySerializer),
        Il,
    )

    /** Unpacks the string table: each packed text holds length-prefixed encoded parts. */
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>()
        for ((packed, firstLength, key) in listOf(Triple("", 8, 43), Triple("", 7, 29))) {
            var start = 0
            var length = firstLength
            while (true) {
                result.add(decode(key, packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) break
                // Each later part is preceded by one char giving its length, so parsing stops once
                // start reaches the end of the packed text.
                length = packed[start].code
                start++
            }
        }
        return result.toTypedArray()
    }

    private fun decode(key: Int, part: String): String {
        val chars = part.toCharArray()
        // Single-char parts get an extra XOR; then each char is XORed with key combined with one
        // of seven masks picked by index modulo 7, and the string is interned.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 54
                1 -> 94
                2 -> 28
                3 -> 53
                4 -> 47
                5 -> 24
                else -> 48
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
