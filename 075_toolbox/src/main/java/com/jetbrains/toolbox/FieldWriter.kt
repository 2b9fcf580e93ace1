/*
 * Writes a fixed key and value onto an fR target as two named properties, whose names are decoded
 * from a packed table when the companion initialises; invoke delegates to write, so an instance
 * can serve as an (fR) -> Unit callback.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class FieldWriter(private val key: String, private val value: String) : Function1<fR, Unit> {

    override fun invoke(r: fR) {
        write(r)
    }

    fun write(r: fR) {
        r.a(KEY_PROPERTY, key)
        r.a(VALUE_PROPERTY, value)
    }

    companion object {

        private val strings: List<String> = unpack("", 9, 36)

        private val KEY_PROPERTY: String = strings[2]
        private val VALUE_PROPERTY: String = strings[1]

        // Entries are packed as a length char followed by that many encoded chars; the first length is passed in.
        private fun unpack(data: String, firstLength: Int, seed: Int): List<String> {
            val out = ArrayList<String>()
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out += decode(seed, data.substring(index, index + length))
                index += length
                if (index >= data.length) break
                length = data[index].code
            }
            return out
        }

        private fun decode(seed: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char entries get one extra XOR before the positional pass.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 125
                    1 -> 44
                    2 -> 35
                    3 -> 67
                    4 -> 36
                    5 -> 19
                    else -> 75
                }
                // Each char is XORed with seed xor a key picked by its position modulo 7, so
                // positions 0, 7 and 14 share a key, and applying the same XORs again restores the
                // input.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
