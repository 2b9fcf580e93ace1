/*
 * Maps any string to a freshly created, empty LinkedHashSet. It uses the same shape as the other
 * name mapper, but with its own key and mask table for decoding parameterName on first
 * initialization.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal object IgnoredNamesMapper : Function<String, MutableSet<String>> {
    private val parameterName: String = decode(34, prepareChars(""))

    override fun apply(s: String): MutableSet<String> {
        // Nothing from s is used. A separate set per call keeps later additions by one caller from
        // showing up for another.
        return LinkedHashSet()
    }

    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7a).toChar()
        }
        return chars
    }

    // Decodes an encoded string constant.
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 13
                1 -> 21
                2 -> 16
                3 -> 121
                4 -> 72
                5 -> 112
                else -> 122
            }
            // At index 0, mask 13 with key 34 gives 34 xor 13 = 47, which is XORed into the
            // character.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
