/*
 * Writes two fixed strings into a target given at call time. apply calls target.a first with
 * decoded name 2 and first, then with decoded name 0 and second, in that order. invoke forwards to
 * apply, so the class serves as an (fR) -> Unit. The names come from one blob, decoded once with
 * key 25.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PairWriter(private val first: String, private val second: String) : (fR) -> Unit {
    override fun invoke(target: fR) {
        apply(target)
    }

    fun apply(target: fR) {
        target.a(names[2], first)
        target.a(names[0], second)
    }

    private companion object {
        private val names = Array(3) { "" }.also { out ->
            unpack("", 10, 25, out, 0)
        }

        // Walks the length-prefixed segments of a packed blob and decodes each into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun flip(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // 0x24 is applied only when a segment has fewer than two characters.
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 35
                    2 -> 69
                    3 -> 2
                    4 -> 89
                    5 -> 12
                    else -> 36
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded names share one String object.
            return String(chars).intern()
        }
    }
}
