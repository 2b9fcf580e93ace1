/*
 * Tests whether a string, after trimming whitespace from both ends, starts with the fixed affix.
 * The type parameter T plays no part in the test. A companion builds an interned string when the
 * class loads.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixPredicate<T>(val affix: String) : Predicate<String> {
    override fun test(value: String): Boolean {
        // Only value is trimmed, so an affix that starts with a space never matches. An empty
        // affix matches every value.
        return value.trim().startsWith(affix)
    }

    companion object {
        // XOR-encoded string
        private val message = run {
            val xorCrypted = "".toCharArray()
            if (xorCrypted.size < 2) {
                xorCrypted[0] = (xorCrypted[0].code xor 0x1F).toChar()
            }

            decodeChars(28, xorCrypted)
            return@run String(xorCrypted).intern()
        }

        private fun decodeChars(codeBase: Int, xorCrypted: CharArray) {
            for (i in xorCrypted.indices) {
                val base = when (i % 7) {
                    0 -> 0x12
                    1 -> 0x3F
                    2 -> 0x18
                    3 -> 0x20
                    4 -> 0x7C
                    5 -> 0x44
                    else -> 0x1F
                }
                // With codeBase 28 (0x1C), index 0 uses mask 0x1C xor 0x12 = 0x0E.
                xorCrypted[i] = (xorCrypted[i].code xor (codeBase xor base)).toChar()
            }
        }
    }
}
