/*
 * Holds a request carrying a list of AppChannelInfo entries in localTools. A constructor builds it
 * from a presence bitmask, and the companion write method passes it on using
 * AppChannelInfoSerializer. Only bit 1 is checked, and a clear bit throws with an entry from the
 * companion's string table. That table is decoded once in the companion init from length-prefixed
 * chunks in two parts.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import com.jetbrains.toolbox.serialization.AppChannelInfo
import com.jetbrains.toolbox.serialization.AppChannelInfoSerializer

@FA
@Fz("reorderLocalTools")
class ReorderLocalTools : RequestBase {
    val localTools: List<AppChannelInfo>

    constructor(
        seen1: Int,
        localTools: List<AppChannelInfo>?,
        serializationConstructorMarker: Ht?
    ) : super(seen1, null) {
        // With a single field, any odd seen1 passes. For example, 2 has bit 1 clear and throws.
        if ((seen1 and 1) == 0) {
            throw bm(strings[2])
        }
        // !! throws if the bit was set but the list is null.
        this.localTools = localTools!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as length-prefixed chunks in two parts, each with its own key
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 6
            var pos = -1
            var key = 106
            var lastPart = false
            // Each pass stores one decoded chunk and then takes the next length from the character
            // following it. The second part uses chunk 8 and key 27, and the loop ends once that
            // part is exhausted.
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
                chunk = 8
                pos = -1
                key = 27
                lastPart = true
            }

            strings = decoded as Array<String>
        }

        @JvmStatic
        fun write(self: ReorderLocalTools, output: Gl, serialDesc: FL): Unit {
            RequestBase.write(self, output, serialDesc)
            // AppChannelInfoSerializer is wrapped by Gt for the list elements, after the base
            // fields are written.
            output.a(serialDesc, 0, Gt(AppChannelInfoSerializer), self.localTools)
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-character string also gets xor 15, the same value as the last mask slot.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 15).toChar()
            }
            return cs
        }

        private fun decodeString(key: Int, s: CharArray): String {
            for (i in s.indices) {
                val c = s[i].code
                // The mask depends on position mod 7 and on key. For example, with key 106 at
                // index 1 it is 74 xor 106 = 32.
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 74
                    2 -> 112
                    3 -> 81
                    4 -> 91
                    5 -> 98
                    else -> 15
                } xor key
                s[i] = (c xor mask).toChar()
            }
            // Interning means equal results share one string.
            return String(s).intern()
        }
    }
}
