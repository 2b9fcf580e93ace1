/*
 * Copies a nested array from one part of a request object into another, dropping entries that
 * match the owner's channel id. The lookup keys come from a five-entry table. The companion
 * decodes that table once, in two parts with different keys, before any invocation reads it.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR

internal class FilteredItemSender internal constructor(private val owner: ProductInfo2) : Function1<fR, Unit> {
    override fun invoke(r: fR) {
        val d = strings
        val states: IntArray? = Installation.getState()

        // Missing levels fall back to empty objects and arrays. A request without this path
        // therefore yields an empty array, and nothing is written.
        val q: fQ = r
            .a(d[1]).toObjectOrEmpty()
            .a(d[4]).toArrayOrEmpty()
        if (!isNullOrEmpty(q)) {

            val r1 = r.a(d[3]).toObjectOrEmpty()
            val s = d[2]
            val iterable1 = q as Iterable<*>
            val s1 = s
            val r2 = r1
            val collection = ArrayList<Any?>()
            for (o in iterable1) {
                val n = o as fN
                // Entries whose string equals the owner's channel id are skipped; the kept ones
                // stay in their original order.
                if (n.string() == owner.getChannel().id) {
                    continue
                }
                collection.add(o)
                if (states == null) break
            }
            // Stores the filtered copy under d[2] inside the object found at d[3]. That object may
            // be a fresh empty one if d[3] was missing.
            r2.a(s1, collection.arrayFrom())
        }
    }

    companion object {
        private var strings: Array<String> = emptyArray()

        // Unpacks the length-prefixed string table, first part with key 27, second part with key 40
        init {
            val ss = Array(5) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0003'
            var i1 = -1
            var key = 27
            var lastPart = false
            // Runs as a two-pass loop. When the first source is used up, the cursor, length and
            // first entry length are reset for the second source with key 40. The flag then ends
            // the loop once that second source is exhausted. Entries from both parts fill one
            // array in order.
            while (true) {
                i1++
                ss[i++] = decodeChars(key, toXorChars(s.substring(i1, i1 + c.code)))
                i1 += c.code
                if (i1 < length) {
                    c = s[i1]
                    continue
                }
                if (lastPart) break
                s = ""
                length = "".length
                c = '\u0006'
                i1 = -1
                key = 40
                lastPart = true
            }
            strings = ss
        }

        private fun toXorChars(s: String) : CharArray {
            val cs = s.toCharArray()
            // Only a single-char entry is XORed with 0x79 here; longer entries go to decodeChars
            // untouched.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x79).toChar()
            }
            return cs
        }

        /**
         * In-place XOR of the key with a constant chosen by index modulo 7, then interned, as in
         * the other decoders.
         */
        private fun decodeChars(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return String(cs).intern()
                }
                val c = cs[i2]
                when (i2 % 7) {
                    0 -> {
                        cs[i2] = ((i xor 113) xor c.code).toChar()
                    }
                    1 -> {
                        cs[i2] = ((i xor 16) xor c.code).toChar()
                    }
                    2 -> {
                        cs[i2] = ((i xor 99) xor c.code).toChar()
                    }
                    3 -> {
                        cs[i2] = ((i xor 124) xor c.code).toChar()
                    }
                    4 -> {
                        cs[i2] = ((i xor 28) xor c.code).toChar()
                    }
                    5 -> {
                        cs[i2] = ((i xor 69) xor c.code).toChar()
                    }
                    else -> {
                        cs[i2] = ((i xor 121) xor c.code).toChar()
                    }
                }
                i2++
            }
        }
    }
}
