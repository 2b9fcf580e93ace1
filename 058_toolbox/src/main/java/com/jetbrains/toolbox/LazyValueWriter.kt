/*
 * Passes the object that JsonHelper builds from SubscriptionConfigurer, cast to fN, to the given
 * fR's a method under the second decoded key. The two-entry key table is decoded once when the
 * object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

object LazyValueWriter : (fR) -> Unit {

    private val keys: Array<String>

    override fun invoke(w: fR) = writeLazyValue(w)

    fun writeLazyValue(w: fR) {
        // The cast throws ClassCastException if buildObject returns something other than an fN.
        w.a(keys[1], JsonHelper.buildObject(SubscriptionConfigurer) as fN)
    }

    init {
        // The table is stored as length-prefixed encoded segments.
        val array = Array(2) { "" }
        val realStr = ""
        var arrayIndex = 0
        var realIndex = realStr.length
        // Assigned before the loop runs; the loop fills this same array in place, so keys holds
        // the decoded entries once init finishes.
        keys = array
        var segmentLength = 9
        var index = -1
        while (true) {
            index++
            val substring = realStr.substring(index, index + segmentLength)
            val xorChars = toXorChars(substring)
            // Example: key 123 at position 0 gives 123 xor 95 = 36.
            val value = decryptChars(123, xorChars)
            array[arrayIndex++] = value
            index += segmentLength
            if (index >= realIndex) {
                break
            }
            segmentLength = realStr[index].code
        }
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character segments get this extra XOR with 0x28.
            chars[0] = (chars[0].code xor 0x28).toChar()
        }
        return chars
    }

    // Reverses the XOR encoding with a key combined with a 7-step mask.
    private fun decryptChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 95
                1 -> 5
                2 -> 70
                3 -> 126
                4 -> 35
                5 -> 67
                else -> 40
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
