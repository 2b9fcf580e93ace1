/*
 * Holds two required strings, first and second, which write always emits at indexes 0 and 1, with
 * no check against defaults. The four-argument constructor rejects any mask that lacks bit 1 or
 * bit 2 by throwing bn with an entry of the strings table.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class KeyValuePair(
    val first: String,
    val second: String
) {

    constructor(seen1: Int, first: String?, second: String?, serializationConstructorMarker: Ij?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[6]) else first as String,
        if ((seen1 and 2) == 0) throw bn(strings[3]) else second as String
    )

    companion object {
        private val strings: Array<String> = run {
            val output = Array<String>(9) {
                ""
            }
            var pos = 0
            var target = ""
            var length = target.length
            var pos2 = -1
            var range = 4
            var range2 = 49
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
                range = 26
                pos2 = -1
                range2 = 25
                second = true
            }
            output
        }

        @JvmStatic
        fun write(self: KeyValuePair, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.first)
            output.a(serialDesc, 1, self.second)
        }

        private fun toXorChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                // Only a one-character segment is changed here, by XOR with ']'; longer ones go to
                // decodeString as they are.
                chars[0] = (chars[0].code xor ']'.code).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in 0 until chars.size) {
                val v = chars[i]
                var k = key
                // This table has its own seven constants; with key 49 at i = 0, the char is XORed
                // with 49 xor 127 = 78.
                k = when (i % 7) {
                    0 -> k xor 127
                    1 -> k xor 9
                    2 -> k xor 59
                    3 -> k xor 86
                    4 -> k xor 53
                    5 -> k xor 105
                    else -> k xor 93
                }
                chars[i] = (v.code xor k).toChar()
            }
            return String(chars).intern()
        }
    }

}
