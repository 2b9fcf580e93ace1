/*
 * Supplies native memory holding one fixed string. The string is unmasked once, when the object is
 * first initialised, and each invoke call passes it to stringPointer to get a new CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object AttributeStringPointerSupplier : () -> CloseableMemory {
    private val constantValue: String = unmaskString(35, toMaskedChars(""))

    override fun invoke(): CloseableMemory = stringPointer(constantValue)

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 65).toChar()
        }
        return chars
    }

    private fun unmaskString(key: Int, chars: CharArray): String {
        var i = 0
        while (i < chars.size) {
            // Each char is XORed with key xor a value chosen by i % 7. With key 35, position 9
            // gives 9 % 7 = 2, which picks 91, so that char is flipped by 35 xor 91 = 120.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 75
                1 -> 78
                2 -> 91
                3 -> 40
                4 -> 37
                5 -> 62
                else -> 65
            })).toChar()
            i += 1
        }
        return String(chars).intern()
    }
}
