/*
 * Supplies native memory holding a second fixed string, unmasked once at object initialisation and
 * wrapped by stringPointer in a new CloseableMemory on every invoke.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object ConstantStringPointerSupplier : () -> CloseableMemory {
    private val constantValue: String = unmaskString(7, toMaskedChars(""))

    override fun invoke(): CloseableMemory = stringPointer(constantValue)

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only inputs shorter than two chars get this extra flip of their first char; longer
        // arrays pass through untouched.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 21).toChar()
        }
        return chars
    }

    private fun unmaskString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            // Position 0 uses 37, so with key 7 its char is flipped by 7 xor 37 = 34; the table
            // repeats every seven positions.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 37
                1 -> 78
                2 -> 115
                3 -> 21
                4 -> 38
                5 -> 21
                else -> 21
            })).toChar()
            i += 1
        }
        return String(chars).intern()
    }
}
