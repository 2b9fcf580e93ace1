/*
 * Fills a request object r by passing it the request captured at construction and the serialized
 * current settings, each paired with a key from a three-slot table decoded in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class RequestConfigurer(private val hub: ServiceHub, private val request: fR) : Function1<fR, Unit> {
    override fun invoke(p1: fR) {
        configureRequest(p1)
    }

    fun configureRequest(r: fR) {
        r.c(strings[1], request)
        // snapshot() is taken on every call, so r gets the settings as they are when
        // configureRequest runs, not as they were when the configurer was built.
        r.a(strings[0], hub.settings.snapshot().serialize())
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val table = Array(3) { "" }
            // A single run starting at slot 0 fills the table; its first entry has length 21 and
            // key 69, and the returned next slot is not needed.
            unpack("", '\u0015', 69, table, 0)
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
                cs[0] = (cs[0].code xor 0x51).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // Each character is XORed with key combined with a mask chosen by its index mod 7.
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 17
                    2 -> 91
                    3 -> 36
                    4 -> 61
                    5 -> 90
                    else -> 81
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
