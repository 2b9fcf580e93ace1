/*
 * Maps any String to a fresh, empty LinkedHashSet and exposes one reusable instance. Its companion
 * computes paramName with decrypt, at class initialisation, using its own mask table and key 30.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal class EmptyStringSetMapper<T, R> : Function<String, Set<String>> {

    override fun apply(w: String): Set<String> {
        // A new set per call means results are never shared, and insertion order is kept if the
        // caller adds to one.
        return LinkedHashSet()
    }

    companion object {

        val instance = EmptyStringSetMapper<Any?, Any?>()

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // Index i uses mask i % 7, so index 14 uses the same mask as index 0.
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 88
                    2 -> 65
                    3 -> 95
                    4 -> 90
                    5 -> 97
                    else -> 17
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 17).toChar()
            }
            return chars
        }
        private val paramName = EmptyStringSetMapper.decrypt(30, EmptyStringSetMapper.decodeChars(""))
    }
}
