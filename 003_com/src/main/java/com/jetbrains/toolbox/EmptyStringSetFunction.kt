/*
 * Maps any string to a new, empty, insertion-ordered mutable set and ignores the input, for use
 * wherever a Function from String to a set of strings is expected. A string field is also decoded
 * at initialization with the same XOR scheme the other helpers use.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal object EmptyStringSetFunction : Function<String, Set<String>> {
    private val paramName = decrypt(39, toXorChars(""))

    /**
     * A fresh LinkedHashSet is created on every call, so no two results are the same instance.
     */
    override fun apply(s: String): Set<String> {
      return LinkedHashSet<String>()
    }

    private fun toXorChars(string: String): CharArray {
        val array1 = string.toCharArray()
        if (array1.size < 2) {
            array1[0] = array1[0].toInt().xor(79).toChar()
        }
        return array1
    }


    // Decodes a string hidden with a position-dependent XOR mask.
    private fun decrypt(initialXorKey: Int, array: CharArray): String {
        val length = array.size
        var xorKey = initialXorKey
        var arrayIndex = 0

        while (arrayIndex < length) {
            val currentElement = array[arrayIndex]
            val selectorIndex = arrayIndex % 7

            // The constant applied to each character repeats every seven positions; for example,
            // index 9 uses the entry for remainder 2.
            val constant = when (selectorIndex) {
                0 -> 0x24
                1 -> 0x67
                2 -> 0x32
                3 -> 0x02
                4 -> 0x76
                5 -> 0x59
                else -> 0x4F
            }

            val decryptedChar = (currentElement.toInt() xor (xorKey xor constant)).toChar()
            array[arrayIndex] = decryptedChar
            arrayIndex++
        }

        return String(array).intern()!!
    }

}
