/*
 * Lets name lookups through only when the name starts with one of six prefixes from its decoded
 * string table. Accepted names are passed on to a shared SY instance, and any other name causes an
 * IllegalStateException. The table is filled once per class load by two consecutive unpack runs.
 */
package com.jetbrains.toolbox

import org.b.a.u.PA
import org.b.g.S2
import org.b.g.SY

internal class TrustedNameResolver : S2 {
    /**
     * Matching is by startsWith, so any name that extends a prefix passes and the order of the
     * list does not matter.
     */
    private val allowedNames = listOf(strings[2], strings[7], strings[0], strings[4], strings[3], strings[6])
    private val resolver = SY()

    override fun a(name: String): PA {
        if (allowedNames.none { name.startsWith(it) }) {
            // The message puts the rejected name between strings[9] and strings[8].
            throw IllegalStateException(strings[9] + name + strings[8])
        }
        return resolver.a(name)
    }

    companion object {

        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(10).also { table ->
            val next = unpack(table, 0, "", '\u0006', 33)
            // This run starts at the slot the first run returned, so the two runs fill the table
            // without gaps.
            unpack(table, next, "", '\u0013', 49)
        } as Array<String>

        // Decodes the length-prefixed segments of data into table from start on; returns the next free slot.
        private fun unpack(table: Array<String?>, start: Int, data: String, firstLength: Char, key: Int): Int {
            // The pads and the 0x11 mask are fixed here, and only key and firstLength vary per
            // run.
            val pads = intArrayOf(59, 34, 107, 52, 35, 120, 17)
            var index = start
            var length = firstLength.code
            var offset = -1
            while (true) {
                offset++
                val chars = data.substring(offset, offset + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x11).toChar()
                }
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor pads[i % 7])).toChar()
                }
                table[index++] = String(chars).intern()
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
            }
        }
    }
}
