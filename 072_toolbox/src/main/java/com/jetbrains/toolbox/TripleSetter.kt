/*
 * Copies one item value into settings. apply reads a nested entry from first under decoded name 2
 * and turns it into an object with toObject. It then calls settings.setItemValue with a string
 * from second and two strings from that nested object. The five names come from two blobs decoded
 * once, with the second placed after the first. invoke forwards to apply.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class TripleSetter(private val first: fR, private val second: fR) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        apply(settings)
    }

    fun apply(settings: Settings) {
        // The nested object has to be built first, because names 3 and 4 are looked up on it and
        // not on first.
        val nested = toObject(first.a(names[2]))
        settings.setItemValue(getString(second.a(names[1])), getString(nested.a(names[3])), getString(nested.a(names[4])))
    }

    private companion object {
        // Both packed blobs are decoded in order, each with its own key
        private val names = Array(5) { "" }.also { out ->
            val next = unpack("", 2, 53, out, 0)
            unpack("", 2, 14, out, next)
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
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    // Masks 0 and 1 are equal, so positions 0 and 1 get the same XOR; for the
                    // first blob that is 53 xor 71 = 114.
                    0 -> 71
                    1 -> 71
                    2 -> 101
                    3 -> 78
                    4 -> 57
                    5 -> 7
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
