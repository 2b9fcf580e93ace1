/*
 * Holds a request with two string lists, fusGroupIds and fusGroupNames, filled by a constructor
 * that takes a presence bitmask and written out again by the companion write method. The
 * constructor checks bit 1 for fusGroupIds and bit 2 for fusGroupNames and throws with an entry
 * from the companion's string table when a bit is clear. That table is built once in the companion
 * init, which slices length-prefixed chunks and runs each through decodeChars and then
 * decodeString.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import c.b.d.Hv

@FA
@Fz("registerUiFusGroups")
class RegisterUiFusGroups : RequestBase {
    val fusGroupIds: List<String>

    val fusGroupNames: List<String>

    constructor(
        seen1: Int,
        fusGroupIds: List<String>?,
        fusGroupNames: List<String>?,
        serializationConstructorMarker: Ht?
    ) : super(seen1, null) {
        // seen1 records which fields were present, with bit 1 for fusGroupIds and bit 2 for
        // fusGroupNames. For example, 3 passes both checks, while 1 fails at the second one.
        if ((seen1 and 1) == 0) {
            throw bm(strings[1])
        }
        // A set bit is taken to come with a non-null list, and !! throws if it does not.
        this.fusGroupIds = fusGroupIds!!
        if ((seen1 and 2) == 0) {
            throw bm(strings[3])
        }
        this.fusGroupNames = fusGroupNames!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as length-prefixed chunks in two parts, each with its own key
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 4
            var pos = -1
            var key = 107
            var lastPart = false
            // Each pass decodes the chunk that follows the length character at pos and stores it.
            // It then reads the next length from the character right after that chunk. When the
            // part runs out, the loop loads the second part's settings once and stops after that
            // part.
            while (true) {
                pos++
                decoded[count++] = decodeString(key, decodeChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) break
                source = ""
                length = source.length
                chunk = 6
                pos = -1
                key = 8
                lastPart = true
            }

            strings = decoded as Array<String>
        }

        @JvmStatic
        fun write(self: RegisterUiFusGroups, output: Gl, serialDesc: FL): Unit {
            // The base fields are handed over first, and then indices 0 and 1 follow the same
            // order as bits 1 and 2 in the constructor.
            RequestBase.write(self, output, serialDesc)
            output.a(serialDesc, 0, Gt(Hv.b), self.fusGroupIds)
            output.a(serialDesc, 1, Gt(Hv.b), self.fusGroupNames)
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character string gets this extra xor with 95. Longer strings reach
            // decodeString unchanged.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 95).toChar()
            }
            return cs
        }

        private fun decodeString(key: Int, s: CharArray): String {
            for (i in s.indices) {
                val c = s[i].code
                // The mask repeats every 7 positions and is combined with key. For example, with
                // key 107 at index 0 it is 93 xor 107 = 54.
                val mask = when (i % 7) {
                    0 -> 93
                    1 -> 24
                    2 -> 42
                    3 -> 73
                    4 -> 87
                    5 -> 66
                    else -> 95
                } xor key
                s[i] = (c xor mask).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(s).intern()
        }
    }
}
