/*
 * Acts as a (Settings) -> Unit callback that calls settings.setValue with three arguments: a
 * string read from source.a under decoded name 1, decoded name 0, and the flag given at
 * construction. Its companion decodes the names once, using key 111 and its own seven masks, and
 * invoke forwards to apply.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class KeyedFlagSetterAlt(private val source: fR, private val flag: Boolean) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        apply(settings)
    }

    fun apply(settings: Settings) {
        settings.setValue(getString(source.a(names[1])), names[0], flag)
    }

    private companion object {
        private val names = Array(3) { "" }.also { out ->
            unpack("", 6, 111, out, 0)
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
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 72
                    2 -> 42
                    3 -> 56
                    4 -> 11
                    5 -> 115
                    else -> 100
                }
                // Each character is XORed with key xor mask, and XOR undoes itself, so the same
                // step serves to pack and to unpack text. At position 0 the combined value is 111
                // xor 45 = 66.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
