/*
 * Supplies a fixed account-name string as native memory. The name is built once, when the object
 * initializes, by XOR-ing the characters of a literal. Each invoke wraps that same string through
 * stringPointer into a CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object AccountNameSupplier : () -> CloseableMemory {
    /**
     * Computed only once, so every invoke reuses the same interned string.
     */
    private val accountName: String = decryptString(41, toXorChars(""))

    override fun invoke(): CloseableMemory {
        return stringPointer(accountName)
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
        val garbage = s.toCharArray()
        if (garbage.size < 2) garbage[0] = (garbage[0].code xor 61).toChar()
        return garbage
    }

    @JvmStatic
    private fun decryptString(i: Int, garbage: CharArray): String {
        for (z in garbage.indices) {
            val c = garbage[z]
            val i1 = when (z % 7) {
                0 -> 40
                1 -> 12
                2 -> 84
                3 -> 20
                4 -> 68
                5 -> 27
                else -> 61
            }
            // The mask cycles every seven positions, so indexes 0, 7 and 14 share one mask;
            // XOR-ing again with the same values restores the input.
            garbage[z] = (c.code xor (i xor i1)).toChar()
        }

        return String(garbage).intern()
    }
}
