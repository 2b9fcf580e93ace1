/*
 * A java.util.function.Function that ignores its String input and returns a new, empty
 * LinkedHashSet, with one shared instance in the companion. The companion also runs decrypt, at
 * class initialisation, to set paramName.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal class EmptyStringSetFunction<T, R> : Function<String, Set<String>> {

    override fun apply(w: String): Set<String> {
        // Each call returns a separate mutable set, so a caller that adds to it never affects
        // another caller's result.
        return LinkedHashSet()
    }

    companion object {

        /**
         * T and R are not used by apply, so any type arguments give the same behaviour.
         */
        val instance = EmptyStringSetFunction<Any?, Any?>()

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // The seven masks repeat by index modulo 7; for example, index 8 uses the mask of
                // index 1.
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 11
                    2 -> 97
                    3 -> 111
                    4 -> 81
                    5 -> 4
                    else -> 72
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 72).toChar()
            }
            return chars
        }
        private val paramName = EmptyStringSetFunction.decrypt(16, EmptyStringSetFunction.decodeChars(""))
    }
}
