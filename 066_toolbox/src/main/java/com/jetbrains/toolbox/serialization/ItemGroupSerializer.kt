/*
 * Turns ItemGroup values to and from encoders and decoders by element index, with index 0 for name
 * and 1 for items. serialize gets output from encoder.b, lets ItemGroup.write pass the fields to
 * it, then calls output.a. deserialize gets input from decoder.e and gathers the fields together
 * with a bit mask of the indexes it saw. It then calls input.a and passes the fields and mask to
 * ItemGroup's four-argument constructor. The descriptor is built from entries of the strings
 * table, which is filled when the object is initialized.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

object ItemGroupSerializer : HJ<ItemGroup> {
    private val strings: Array<String> = run {
        val output = Array<String>(6) {
            ""
        }
        var pos = 0
        var target = ""
        var length = target.length
        var pos2 = -1
        var range = 7
        var range2 = 124
        var second = false
        while (true) {
            pos2 += 1
            val r = target.substring(pos2, pos2 + range)
            output[pos++] = decodeString(range2, toXorChars(r))
            pos2 += range
            if (pos2 < length) {
                range = target[pos2].code
                continue
            }
            if (second) {
                break
            }
            // the second block is decoded with its own key
            target = ""
            length = target.length
            range = 6
            pos2 = -1
            range2 = 3
            second = true
        }
        output
    }

    override val descriptor: GB = run {
        // The element count 2 matches the two a calls that follow and the indexes 0 and 1 that
        // write and deserialize use.
        val descriptor = H5(strings[5], this, 2)
        descriptor.a(strings[4], true)
        descriptor.a(strings[3], true)
        descriptor
    }

    /**
     * There is one entry per index, in index order: Il.b for name, then the
     * Gx.a(Hj(ItemSerializer)) form for items.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b, Gx.a(Hj(ItemSerializer)))

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: ItemGroup) {
        val descriptor = descriptor
        val output = encoder.b(descriptor)
        ItemGroup.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): ItemGroup {
        val marker = Preamble.marker()
        val descriptor = descriptor
        var set = 0
        var name: String? = null
        var items: List<Account>? = null
        val input = decoder.e(descriptor)

        run {
            // When input.b() is true, both indexes are read in order and set becomes
            // Int.MAX_VALUE, marking every field as present; with a non-null marker the index loop
            // is then skipped.
            if (input.b()) {
                name = input.i(descriptor, 0)
                items = input.b(descriptor, 1, Hj(ItemSerializer)) as List<Account>?
                set = Int.MAX_VALUE
                if (marker != null) return@run
            }

            loop@ while (true) {
                // Each index sets its own bit: 0 gives set or 1, 1 leads to the items read and set
                // or 2, -1 ends the loop, and any other value throws bo(index).
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        name = input.i(descriptor, 0)
                        set = set or 1
                        if (marker != null) continue@loop
                    }
                    1 -> {}
                    else -> throw bo(index)
                }
                items = input.b(descriptor, 1, Hj(ItemSerializer),
                    items) as List<Account>?
                set = set or 2
                if (marker == null) break@loop
            }
        }
        input.a(descriptor)

        // If only index 0 arrived, set is 1, so the constructor keeps name and leaves items null.
        return ItemGroup(set, name, items, null)
    }

    private fun toXorChars(source: String): CharArray {
        val chars = source.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 'e'.code).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val v = chars[i]
            var k = key
            k = when (i % 7) {
                0 -> k xor 73
                1 -> k xor 47
                2 -> k xor 56
                3 -> k xor 69
                4 -> k xor 75
                5 -> k xor 84
                else -> k xor 101
            }
            chars[i] = (v.code xor k).toChar()
        }
        return String(chars).intern()
    }
}
