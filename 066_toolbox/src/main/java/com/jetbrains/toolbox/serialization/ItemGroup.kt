/*
 * Holds a named group of Account entries and gives ItemGroupSerializer both halves of its work.
 * write emits name at index 0 and items at index 1. The public four-argument constructor rebuilds
 * an instance from the values deserialize collected, plus a mask of which indexes were read. A
 * null Preamble.marker() or an unset mask bit leaves that field at its default.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij

@Gq
data class ItemGroup(
    private var name: String = "",
    val items: List<Account>? = null
) {

    /**
     * For example, seen1 = 1 keeps name and leaves items null, while the Int.MAX_VALUE that
     * deserialize sets on its input.b() path keeps both. If bit 1 is set with a null name, the
     * cast to String throws.
     */
    constructor(seen1: Int, name: String?, items: List<Account>?, serializationConstructorMarker: Ij?) :
        this(Preamble.marker(), seen1, name, items)

    // Applies the mask of decoded fields once the marker has been read
    private constructor(marker: String?, seen1: Int, name: String?, items: List<Account>?) : this(
        if ((seen1 and 1) != 0 && marker != null) name as String else "",
        if ((seen1 and 2) != 0 && marker != null) items else null
    )

    companion object {
        private val strings: Array<String> = run {
            val output = Array<String>(6) {
                ""
            }
            var pos = 0
            var target = ""
            var length = target.length
            var pos2 = -1
            var range = 6
            var range2 = 29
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
                range2 = 45
                second = true
            }
            output
        }

        @JvmStatic
        fun write(self: ItemGroup, output: Hb, serialDesc: GB) {
            // A field equal to its default ("" for name, null for items) is sent only when
            // output.a for its index returns true.
            if (self.name != "" || output.a(serialDesc, 0))
                output.a(serialDesc, 0, self.name)
            if (self.items != null || output.a(serialDesc, 1))
                output.b(serialDesc, 1, Hj(ItemSerializer), self.items)
        }

        private fun toXorChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'w'.code).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in 0 until chars.size) {
                val v = chars[i]
                var k = key
                // The key for each character depends on its position: with key 29 at i = 8, i % 7
                // is 1, so the char is XORed with 29 xor 66 = 95.
                k = when (i % 7) {
                    0 -> k xor 27
                    1 -> k xor 66
                    2 -> k xor 89
                    3 -> k xor 93
                    4 -> k xor 89
                    5 -> k xor 58
                    else -> k xor 119
                }
                chars[i] = (v.code xor k).toChar()
            }
            return String(chars).intern()
        }
    }

}
