/*
 * Filters an array taken from config so that elements whose text equals the owner's product label
 * are left out, then writes the rest back into a nested object of the same config. Its keys come
 * from a five-entry table decoded in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

import java.util.ArrayList

internal class ExtensionFilterAction(private val owner: LaunchInfo) : Function1<fR, Unit> {
    override fun invoke(p1: fR) {
        applyFilter(p1)
    }

    fun applyFilter(config: fR) {
        val guard = ProductDescriptor.ok

        // The array is reached through table entries 0 and 1; when it is empty the method returns
        // at once and nothing is written.
        val value = config.a(strings[0]).toObject().a(strings[1]).toArray()

        if (value.isEmpty()) {
            return
        }

        val conf = config.a(strings[3]).toObject()
        val iter = value.iterator()
        val filter = ArrayList<fN>()
        while (iter.hasNext()) {
            val el = iter.next()
            // The comparison uses asText(), so an element is kept only when its text differs from
            // the label, and the written array never contains the label.
            if (el.asText() != owner.product.label) {
                filter.add(el)
                if (guard == null) break
            }
        }
        // The filtered list goes under entry 4 of the object taken with entry 3; entry 2 is not
        // used by this method.
        conf.a(strings[4], arrayFrom(filter))
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            // Both runs begin with an entry of length 6; the second uses key 66 and continues at
            // the slot the first returned.
            val table = Array(5) { "" }
            val next = unpack("", '\u0006', 121, table, 0)
            unpack("", '\u0006', 66, table, next)
            return table
        }

        // Entries are stored back to back, each one after a character holding its length
        private fun unpack(packed: String, firstLength: Char, key: Int, table: Array<String>, start: Int): Int {
            var slot = start
            var length = firstLength.code
            var index = 0
            while (true) {
                table[slot++] = decode(key, toChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return slot
                }
                length = packed[index].code
                index++
            }
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x4d).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 84
                    2 -> 126
                    3 -> 106
                    4 -> 16
                    5 -> 125
                    else -> 77
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
