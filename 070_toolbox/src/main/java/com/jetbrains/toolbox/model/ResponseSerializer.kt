/*
 * Converts ItemGroup2 to and from an encoded form with two fields: a string at index 0, and at
 * index 1 a list whose elements go through ItemSerializer. serialize calls encoder.b, lets
 * ItemGroup2.write put both fields on the result, and then calls a on that same object.
 * deserialize reads the fields, sets bit 1 or bit 2 of seen for each one, and passes values and
 * bits to the four-argument ItemGroup2 constructor. The descriptor's names come from a string
 * table built when the object initializes.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

object ResponseSerializer : HL<ItemGroup2> {
    private val strings: Array<String> = decodeStrings()

    /**
     * Created with table entry 4 and a count of 2. Entries 0 and 1 follow in field-index order,
     * and each is passed true.
     */
    override val descriptor: GD = H7(strings[4], this, 2).also {
        it.a(strings[0], true)
        it.a(strings[1], true)
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun deserialize(decoder: Hf): ItemGroup2 {
        val descriptor = descriptor
        val holder = ChannelState.getHolder()
        var string: String? = null
        var list: List<Any?>? = null
        var seen = 0
        val composite = decoder.e(descriptor)
        // On true, both fields are read by index without the loop, and seen is Int.MAX_VALUE,
        // which has every low bit set.
        if (composite.b()) {
            string = composite.i(descriptor, 0)
            // Only the List type is checked at runtime; the element type is not.
            list = composite.b(descriptor, 1, Hl(ItemSerializer)) as List<Any?>
            seen = Int.MAX_VALUE
            // The early return happens only when a holder exists. Otherwise control continues into
            // the loop.
            if (holder != null) {
                composite.a(descriptor)
                return ItemGroup2(seen, string, list, null)
            }
        }
        do {
            // Any index other than -1, 0 or 1 throws bo carrying that index.
            val index = composite.b(descriptor)
            when (index) {
                -1 -> break
                0 -> {
                    string = composite.i(descriptor, 0)
                    seen = seen or 1
                    // With a holder, reading the string returns to the loop head. Index 1 reaches
                    // the list read below.
                    if (holder != null) continue
                }
                1 -> {
                }
                else -> {
                    throw bo(index)
                }
            }
            // Passes the list read so far as the fourth argument. On the first read that list is
            // null.
            list = composite.b(descriptor, 1, Hl(ItemSerializer), list) as List<Any?>
            seen = seen or 2
            if (holder == null) break
        } while (true)
        // Runs on every normal exit before ItemGroup2 is built, as it does in the early return.
        composite.a(descriptor)
        // The seen bits tell the constructor which fields were decoded.
        return ItemGroup2(seen, string, list, null)
    }

    override fun serialize(encoder: Hh, self: ItemGroup2) {
        val descriptor = descriptor
        encoder.b(descriptor).also {
            ItemGroup2.write(self, it, descriptor)
        }.a(descriptor)
    }

    override fun a(): Array<Gl<*>> {
        // The order matches the field indexes: the string entry comes first, then the list entry
        // built from the same Hl(ItemSerializer) that decoding uses.
        return arrayOf(In.b, Gz.a(Hl(ItemSerializer)))
    }

    // The string table is stored encrypted in two parts; in each part every chunk
    // after the first is preceded by a char holding its length.
    private fun decodeStrings(): Array<String> {
        val strings = Array(6) { "" }
        var count = 0
        val parts = arrayOf("", "")
        // Part 1's first chunk is 26 chars long. Its later chunk lengths come from the stored
        // length chars.
        val firstLengths = intArrayOf(6, 26)
        val keys = intArrayOf(75, 57)
        for (part in parts.indices) {
            val data = parts[part]
            var offset = 0
            var chunkLength = firstLengths[part]
            while (true) {
                strings[count++] = decode(keys[part], unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
                offset++
            }
        }
        return strings
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-char chunks take the extra XOR with 0x30.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Index 13 uses 13 % 7 = 6, which is the else case, so the mix is 48.
            val mix = when (index % 7) {
                0 -> 100
                1 -> 68
                2 -> 39
                3 -> 20
                4 -> 42
                5 -> 123
                else -> 48
            }
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
