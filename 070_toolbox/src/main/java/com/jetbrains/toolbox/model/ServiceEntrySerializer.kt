/*
 * Converts ServiceEntry to and from an encoded form through a three-slot descriptor, where slots
 * 0, 1 and 2 hold title, path and order. serialize opens the structure, hands the field writing to
 * ServiceEntry.write and then closes it. deserialize collects the fields into locals and a
 * bitmask, then passes them to ServiceEntry's bitmask constructor, which fills in defaults and
 * rejects a missing order.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HN
import c.b.d.In

object ServiceEntrySerializer : HL<ServiceEntry> {
    // Decodes the string table used by this object; it is stored in two parts with different salts.
    private val strings: Array<String> = run {
        val values = Array(7) { "" }
        var index = 0
        var table = "".toCharArray()
        var cursor = -1
        var key = table.size
        var quote = 4.toChar()
        var salt = 93
        var secondTable = false
        while (true) {
            cursor++
            val encoded = table.concatToString(cursor, cursor + quote.code)
            val sourceChars = encoded.toCharArray().also { chars ->
                if (chars.size >= 2) return@also
                chars[0] = (chars[0].code xor 118).toChar()
            }
            for (offset in sourceChars.indices) sourceChars[offset] = (sourceChars[offset].code xor (salt xor when (offset % 7) {
                0 -> 125
                1 -> 64
                2 -> 33
                3 -> 13
                4 -> 56
                5 -> 1
                else -> 118
            })).toChar()
            values[index++] = String(sourceChars).intern()
            cursor += quote.code
            if (cursor >= key) {
                if (secondTable) {
                    break
                }
                table = "".toCharArray()
                key = table.size
                quote = 7.toChar()
                cursor = -1
                salt = 22
                secondTable = true
                continue
            }
            quote = table[cursor]
        }
        values
    }

    /**
     * The flag given with each element is true for the first two slots and false for the third,
     * matching the fields that ServiceEntry gives defaults.
     */
    override val descriptor: GD = H7(strings[6], this, 3).apply {
        a(strings[4], true)
        a(strings[0], true)
        a(strings[3], false)
    }

    override fun serialize(encoder: Hh, value: ServiceEntry) {
        val desc = descriptor
        val output = encoder.b(desc)
        ServiceEntry.write(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Hf): ServiceEntry {
        val desc = descriptor
        var seen = 0
        var title: String? = null
        var path: String? = null
        var order = 0
        val input = decoder.e(desc)
        if (input.b()) {
            // Sequential input carries every field in order.
            title = input.i(desc, 0)
            path = input.i(desc, 1)
            order = input.e(desc, 2)
            // Int.MAX_VALUE sets every low bit, so the constructor treats title, path and order as
            // all present.
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Indices can arrive in any order until -1 ends the loop, and each one sets its
                // own bit; reading only path and order gives seen = 2 or 4 = 6, so title falls
                // back to empty.
                when (val index = input.b(desc)) {
                    -1 -> break
                    0 -> {
                        title = input.i(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        path = input.i(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        order = input.e(desc, 2)
                        seen = seen or 4
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(desc)
        // If order was never read, bit 4 is clear and the constructor throws bn, so the 0 held in
        // the local order is never used.
        return ServiceEntry(seen, title, path, order, null)
    }

    /**
     * The array holds one value per slot, in slot order: In.b for slots 0 and 1 and HN.b for slot
     * 2.
     */
    override fun a(): Array<Gl<*>> = arrayOf(In.b, In.b, HN.b)
}
