/*
 * Tests an fN node by viewing it as an object and comparing two of its properties with the key and
 * value given at construction. The two property names come from a packed table that the companion
 * decodes once when it initialises. invoke delegates to matches, so an instance can be passed
 * wherever a (fN) -> Boolean is expected.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

private class FieldMatcher(private val key: String, private val value: String) : Function1<fN, Boolean> {
    override fun invoke(p1: fN): Boolean {
        return matches(p1)
    }

    fun matches(n: fN?): Boolean {
        val r = n.toObject()
        // Both comparisons must hold, and && skips reading the value property when the key already
        // differs.
        return r.a(KEY_PROPERTY).o() == key && r.a(VALUE_PROPERTY).o() == value
    }

    companion object {

        private val strings: List<String> = unpack("", 14, 20)

        private val KEY_PROPERTY: String = strings[0]
        private val VALUE_PROPERTY: String = strings[1]

        // Entries are packed as a length char followed by that many encoded chars; the first length is passed in.
        private fun unpack(data: String, firstLength: Int, seed: Int): List<String> {
            val out = ArrayList<String>()
            var length = firstLength
            // Starting at -1 lets the increment at the top of the loop land on 0 for the first
            // entry, and on later passes step past each length char.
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
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 86
                    1 -> 12
                    2 -> 6
                    3 -> 28
                    4 -> 45
                    5 -> 121
                    else -> 34
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
