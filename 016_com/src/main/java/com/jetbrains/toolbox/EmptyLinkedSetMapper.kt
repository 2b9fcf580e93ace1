/*
 * A singleton Function that returns a fresh empty LinkedHashSet for every String, so callers never
 * share or mutate one set. The private field is decoded once at initialisation and is not used by
 * apply.
 */
package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptyLinkedSetMapper: Function<String, Set<String>>{
    override fun apply(t: String): Set<String> {
        return linkedSetOf()
    }

    private val paramName:String = decodeString(109, toObfuscatedChars(""))

    private fun toObfuscatedChars(encoded: String): CharArray {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0]!!.code xor 51).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor xorMask(i % 7), which repeats the mask pattern every seven
     * positions; an empty array is returned unchanged.
     */
    @JvmStatic private fun decodeString(key: Int, chars: CharArray): String {
        if (!(chars.size == 0)) for (i in chars.indices) chars[i] = (chars[i]!!.code xor (key xor xorMask(i % 7))).toChar()
        return String(chars).intern()
    }

    private fun xorMask(index: Int): Int {
        return when (index) {
            0 -> 106
            1 -> 2
            2 -> 103
            3 -> 77
            4 -> 91
            5 -> 31
            else -> 51
        }
    }
}
