/*
 * Acts as a (Settings) -> Unit callback that removes an item from settings. The item is the string
 * that getString makes from source.a under the first decoded name. The companion fills a two-slot
 * name table once: unpack cuts the blob into segments, flip adjusts single characters, and decode
 * undoes the XOR mask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ObjectSetter(private val source: fR) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        apply(settings)
    }

    fun apply(settings: Settings) {
        settings.removeItem(getString(source.a(names[0])))
    }

    private companion object {
        private val names = Array(2) { "" }.also { out ->
            unpack("", 9, 90, out, 0)
        }

        // Walks the length-prefixed segments of a packed blob and decodes each into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                // The loop stops once pos reaches the end, so a length prefix is read only when
                // text remains after a segment.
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
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven characters, so position 7 reuses the position 0
                // mask, 34, combined with key 90.
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 125
                    2 -> 52
                    3 -> 79
                    4 -> 124
                    5 -> 52
                    else -> 80
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
