/*
 * Each instance passes its name under the third decoded key and its value under the first to the
 * fR's a method. The three-entry key table lives in the companion, is decoded once when the class
 * is first used, and is shared by all instances.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ReversedStringPairWriter(private val name: String, private val value: String) : (fR) -> Unit {

    override fun invoke(h: fR) = writeTo(h)

    fun writeTo(r: fR) {
        // apply makes r the receiver, so both a calls go to the argument rather than to this
        // writer.
        r.apply {
            a(keys[2], name)
            a(keys[0], value)
        }
    }

    companion object {
        private val keys: Array<String>

        init {
            // The table is stored as length-prefixed encoded segments.
            val array = Array(3) { "" }
            val realStr = ""
            var arrayIndex = 0
            var realIndex = realStr.length
            // Assigned before decoding; the loop fills this same array in place.
            keys = array
            var segmentLength = 10
            var index = -1
            while (true) {
                index++
                val substring = realStr.substring(index, index + segmentLength)
                val xorChars = toXorChars(substring)
                // Example: key 97 at position 0 gives 97 xor 69 = 36.
                val value = decryptChars(97, xorChars)
                array[arrayIndex++] = value
                index += segmentLength
                if (index >= realIndex) {
                    break
                }
                // The character after each segment gives the next segment's length by its code;
                // the next increment skips over it.
                segmentLength = realStr[index].code
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character segments get this extra XOR with 0x67.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        // Reverses the XOR encoding with a key combined with a 7-step mask.
        private fun decryptChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 85
                    2 -> 32
                    3 -> 94
                    4 -> 11
                    5 -> 95
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
