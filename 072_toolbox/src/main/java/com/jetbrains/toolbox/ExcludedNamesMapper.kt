/*
 * Maps any string to a new, empty insertion-ordered mutable set, in the shape of a
 * java.util.function.Function. The object also decodes one constant into parameterName when the
 * object is first initialized.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal object ExcludedNamesMapper : Function<String, MutableSet<String>> {
    private val parameterName: String = decode(123, prepareChars(""))

    override fun apply(s: String): MutableSet<String> {
        // The argument is ignored. Each call returns a distinct set, so callers can fill it
        // without affecting results from other calls.
        return LinkedHashSet()
    }

    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    // Decodes an encoded string constant.
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 88
                1 -> 69
                2 -> 59
                3 -> 125
                4 -> 68
                5 -> 111
                else -> 43
            }
            // At index 0, mask 88 and key 123 combine as 123 xor 88 = 35 before XOR with the
            // character.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
